/*
 * A plain data holder for one access key entry: id, code key, number, address, key expiry time and
 * SSID. It has a no-argument constructor plus getters and setters, so bean-style serializers can
 * fill and read it. The fields are package-private, so other classes in this package can also
 * reach them directly.
 */
package com.yk.cordova.plugin.ble;

public class BlePermissionModel {
    int Id;
    String CodeKey;
    String Number;

    String Address;

    public BlePermissionModel() {

    }

    /**
     * The parameter order differs from the field order: keyExpireTime comes fifth and ssid last.
     */
    public BlePermissionModel(int id, String codeKey, String number, String address, String keyExpireTime,String ssid) {
        Id = id;
        CodeKey = codeKey;
        Number = number;
        Address = address;
        // The expiry time is kept as a plain string and is not parsed here.
        KeyExpireTime = keyExpireTime;
        SSID = ssid;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    String SSID;

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getCodeKey() {
        return CodeKey;
    }

    public void setCodeKey(String codeKey) {
        CodeKey = codeKey;
    }

    public String getNumber() {
        return Number;
    }

    public void setNumber(String number) {
        Number = number;
    }

    public String getKeyExpireTime() {
        return KeyExpireTime;
    }

    public void setKeyExpireTime(String keyExpireTime) {
        KeyExpireTime = keyExpireTime;
    }

    String KeyExpireTime;
}
