/*
 * Holds one lock's state: its id, a type derived from the id, a position, the p0 and n parameters
 * and the latest signal readings. set_rssi passes each reading through an AlphaFilter and
 * increments two counters. BleDevices' removal timer reads and resets one counter; the other has
 * only its own accessors. cal_distance turns the filtered RSSI into a distance using p0 and n.
 */
package com.yk.cordova.plugin.ble;

public class BleLock {
	private byte[] id;
	private String mac;
	private int type;
	private double x;
	private double y;
	private double p0;
	private double n;
	private double rssi;
	private double rssi_a_filter;
	private double rssi_filter;
	private boolean rssi_updated;
	private AlphaFilter a_filter;
	private double distance;
	private boolean hasPermission; // 是否有蓝牙权限
	private boolean pos_en; 
	private int rssi_receive_cnt_between_remove_intv;
	private int rssi_receive_cnt_between_pos_intv;

	public BleLock(byte[] lock_id, String _mac, double _x, double _y, double _p0, double _n, boolean hasPermisson) {
		// Cloned, so later changes to the caller's array do not alter this lock's id.
		id = lock_id.clone();
		mac = _mac;
		hasPermission = hasPermisson;

		// The type comes from the first two id bytes with 0x21 first: 0x11..0x15 give types 1..5,
		// 0x21 gives 6, and anything else gives 0. At least two bytes are required.
		if (lock_id[0] == (byte)0x21 && lock_id[1] == (byte)0x11) { // door_lock typ1
			type = 1;
		}
		else if (lock_id[0] == (byte)0x21 && lock_id[1] == (byte)0x12) {
			type = 2;
		}
		else if (lock_id[0] == (byte)0x21 && lock_id[1] == (byte)0x13) {
			type = 3;
		}
		else if (lock_id[0] == (byte)0x21 && lock_id[1] == (byte)0x14) {
			type = 4;
		}
		else if (lock_id[0] == (byte)0x21 && lock_id[1] == (byte)0x15) {
			type = 5;
		}
		else if (lock_id[0] == (byte)0x21 && lock_id[1] == (byte)0x21) { // barrier_gate

			type = 6;
		}
		else {
			type = 0;
		}

		x = _x;
		y = _y;
		p0 = _p0;
		n = _n;

		// With alpha 0, filter returns the newest input, so rssi_filter always equals the last
		// rssi.
		a_filter = new AlphaFilter(0.0); // alpha of 0 means no filter will be applied.
		rssi_updated = false;
		pos_en = false;

		rssi_receive_cnt_between_remove_intv = 0;
		rssi_receive_cnt_between_pos_intv = 0;
	}

	public void set_para(String _mac, double _x, double _y, double _p0, double _n) {
		mac = _mac;
		x = _x;
		y = _y;
		p0 = _p0;
		n = _n;
	}

	public void set_rssi(double _rssi) {
		rssi = _rssi;
		a_filter.filter(rssi);
		rssi_a_filter = a_filter.get_result();
		rssi_filter = rssi_a_filter;
		rssi_updated = true;

		// BleDevices resets this counter on each timer tick and removes the lock if it is still 0.
		rssi_receive_cnt_between_remove_intv++; // read by remove_timer
		rssi_receive_cnt_between_pos_intv++;
	}

	private double rssi2distance(double _rssi) {
		double distance;
		// Example: p0 -60, n -20 and rssi -80 give 10^((-80+60)/-20) = 10^1 = 10. An n of 0 makes
		// the exponent infinite or NaN.
		distance = Math.pow(10, (_rssi - p0) / n);
		return distance;
	}

	public void cal_distance() {
		// Uses the filtered value, which is 0.0 before the first set_rssi.
		distance = rssi2distance(rssi_filter);
	}

	public boolean is_rssi_valid() {
		// True after any set_rssi until set_rssi_updated(false) clears it.
		return rssi_updated;
	}

	public byte[] get_id() {
		return id;
	}

	public String get_mac() {
		return mac;
	}

	public int get_type() {
		return type;
	}

	public double get_x() {
		return x;
	}

	public double get_y() {
		return y;
	}

	public double get_p0() {
		return p0;
	}

	public double get_n() {
		return n;
	}

	public double get_rssi() {
		return rssi;
	}

	public double get_rssi_filter() {
		return rssi_filter;
	}

	public boolean isHasPermission() {
		return hasPermission;
	}

	public void setHasPermission(boolean hasPermission) {
		this.hasPermission = hasPermission;
	}

	public boolean get_rssi_updated() {
		return rssi_updated;
	}

	public double get_distance() {
		return distance;
	}

	public boolean get_pos_en() {
		return pos_en;
	}

	public int get_rssi_receive_cnt_between_rm_intv() {
		return rssi_receive_cnt_between_remove_intv;
	}

	public int get_rssi_receive_cnt_between_pos_intv() {
		return rssi_receive_cnt_between_pos_intv;
	}

	public void set_rssi_updated(boolean _rssi_updated) {
		rssi_updated = _rssi_updated;
	}

	public void set_pos_en(boolean en) {
		pos_en = en;
	}

	public void set_rssi_receive_cnt_between_rm_intv(int cnt) {
		rssi_receive_cnt_between_remove_intv = cnt;
	}

	public void set_rssi_receive_cnt_between_pos_intv(int cnt) {
		rssi_receive_cnt_between_pos_intv = cnt;
	}
}
