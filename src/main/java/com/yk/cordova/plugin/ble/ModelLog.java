/*
 * The record of one door-open attempt: lock id, signal strength, success flag, and phone and app
 * details. BLEToolsPlugin passes it to JSON.toJSONString, which builds the JSON from the getters,
 * so renaming a getter changes the key that JavaScript receives.
 */
package com.yk.cordova.plugin.ble;

public class ModelLog {

    private String lockId;
    /**
     * Holds whole numbers only, so a double RSSI must be cast or rounded to fit.
     */
    private long rssi;
    private boolean success;

    public String getPhoneVersion() {
        return phoneVersion;
    }

    public void setPhoneVersion(String phoneVersion) {
        this.phoneVersion = phoneVersion;
    }

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public long getRssi() {
        return rssi;
    }

    public void setRssi(long rssi) {
        this.rssi = rssi;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    private String phoneVersion;

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    private String phoneModel;

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    private String appVersion;

}
