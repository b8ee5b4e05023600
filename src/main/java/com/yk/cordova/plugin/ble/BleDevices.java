/*
 * Keeps a registry of nearby locks keyed by their 6-byte id and chooses which one to open.
 * add_lock inserts or updates entries, and set_rssi feeds signal readings into each BleLock. A
 * repeating Timer drops any lock that got no reading during the last interval: 15 s on one device
 * model, 8 s otherwise. get_lock_to_open and getBarrierGateToOpen each rebuild a candidate list
 * from locks, sort it strongest filtered RSSI first, and pick one by type and permission. Access
 * to locks is synchronized on the list itself, because the timer runs on its own thread.
 */
package com.yk.cordova.plugin.ble;

import android.os.Build;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class BleDevices {
	private Vector<BleLock> locks = new Vector<BleLock> ();
	/**
	 * Scratch lists, rebuilt by judgeSceneDoorLock and judgeSceneBarrierGate and then read by the
	 * selection method that called them.
	 */
	private Vector<BleLock> doorLocks = new Vector<BleLock> ();
	private Vector<BleLock> barrierGates = new Vector<BleLock> ();
	private Timer timer_rm_locks;

	private int sceneDoorLock = 0;
	private int sceneBarrierGate = 0;
	/**
	 * Minimum filtered RSSI in dBm: index 0 applies to type 1, and index 1 to types 2 to 5 and to
	 * barrier gates.
	 */
	private double open_lock_rssi_min[] = new double[2];
	public BleDevices() {
		timer_rm_locks = new Timer();
		sceneDoorLock = 0;
		sceneBarrierGate = 0;
		open_lock_rssi_min[0] = -90; // typ 1 default open rssi
		open_lock_rssi_min[1] = -100; // typ 2/3/4/5 default open rssi
		if (Build.MODEL.contains("TAG-AL00")) {
			init_timer(15000);
		}else {
			init_timer(8000);
		}
	}

	public Vector<BleLock> get_locks() {
		return locks;
	}
	
	public void timer_rm_locks_cb() {
		// The lock holds for the whole loop, so no other thread can change the list between
		// the size check and the get.
		synchronized(locks) {
			// Stepping i back after a remove keeps the element that shifted into slot i from being
			// skipped. For example, removing slot 1 of [A,B,C] moves C into slot 1, and i returns
			// to 1.
			for(int i=0;i<locks.size();i++) {
				int rssi_receive_cnt = locks.get(i).get_rssi_receive_cnt_between_rm_intv();
				if (rssi_receive_cnt == 0) {
					locks.remove(i);
					i--;
				}
				else {
					// Reset so the next tick counts only the readings made since this one.
					locks.get(i).set_rssi_receive_cnt_between_rm_intv(0);
				}
			}
		}
	}
	
	public void init_timer(int rm_intv) {
		timer_rm_locks.schedule(new TimerTask() {
			public void run() {
				timer_rm_locks_cb();
			}
		}, rm_intv, rm_intv);
	}
	
	public BleLock get_lock(byte[] id) {
		synchronized(locks) {
			for(int i=0;i<locks.size();i++) {
				// Compares contents byte by byte; == would only compare array identity.
				if (Arrays.equals(locks.get(i).get_id(), id)){
					return locks.get(i);
				}
			}
		}
		return null;
	}
	
	public boolean is_lock_exist(byte[] id) {
		if (get_lock(id) != null) 
			return true;
		else 
			return false;
	}
	
	public static String toHex(byte b) {
		// Masking with 0xff maps negative bytes to 0..255, so (byte)-1 gives "ff" instead of
		// "ffffffff". Single digits get a leading 0.
		String hex = Integer.toHexString(b & 0xff);
		  if (hex.length() == 1) {
		    hex = '0' + hex;
		  }
		  return hex;
	}
	
	public void add_lock(byte[] id, String mac, double x, double y, double p0, double n, boolean hasPermisson) {
		// Ids of any other length are ignored. An existing lock keeps its type, permission flag
		// and RSSI filter; only mac, x, y, p0 and n are replaced.
		if (id.length == 6) {
			synchronized(locks) {
				// get_lock re-acquires the same monitor, which Java allows for the thread already
				// holding it.
				if (is_lock_exist(id))
					get_lock(id).set_para(mac, x, y, p0, n);
				else
					locks.add(new BleLock(id, mac, x, y, p0, n,hasPermisson));
			}
		}
	}
	
	/**
	 * 清除之前的门禁
	 */
	public void clearLocks(){
		locks.clear();
	}
	
	public void set_rssi(byte[] id, double rssi) {
		// Readings outside -120..-20 dBm never reach the filter or the receive counter, so a lock
		// that sends only such readings is still removed by the timer.
		if (rssi < -120) return;
		if (rssi > -20) return;
		BleLock lock = get_lock(id);
		if (lock != null) lock.set_rssi(rssi);
	}
	
	private void judgeSceneDoorLock() {
		sceneDoorLock = 0;
		// 选拔出typ1,typ2/3/4/5
		doorLocks.clear();
		synchronized(locks) {
			for (BleLock doorlock : locks) {
				// Type 1 needs at least -90, types 2 to 5 at least -100. A type 2 lock at -95
				// qualifies; a type 1 lock at -95 does not.
				if (	(doorlock.get_type() == 1 && doorlock.get_rssi_filter() >= open_lock_rssi_min[0])
					||	(doorlock.get_type() >= 2 && doorlock.get_type() <= 5 && doorlock.get_rssi_filter() >= open_lock_rssi_min[1])
					) {
					doorLocks.add(doorlock);
				}
			}
		}

		if (doorLocks.size() > 0) {
			// compare(o2, o1) sorts in descending order, so -60 comes before -80.
			Collections.sort(doorLocks, new Comparator<BleLock>() {

				@Override
				public int compare(BleLock o1, BleLock o2) {
					return Double.compare(o2.get_rssi_filter(), o1.get_rssi_filter());
				}
			});
			BleLock argLock = null;
			//遍历选择一個有权限的ibeacon
			for (BleLock bleLock : doorLocks) {
				if (bleLock.isHasPermission()){
					argLock = bleLock;
					break;
				}
			}

			//没有权限选第一个
			if (argLock == null){
				argLock = doorLocks.get(0);
			}
			// Type 1 maps to scene 1, types 2 and 3 to scene 2, and types 4 and 5 to scene 3.
			int type = argLock.get_type();
			if (type == 1) {
				sceneDoorLock = 1;
			}
			else if (type == 2 || type == 3) {
				sceneDoorLock = 2;
			}
			else if (type == 4 || type == 5) {
				sceneDoorLock = 3;
			}
			else {
				sceneDoorLock = 0;
			}
		}
		else {
			Log.e("fwz", "doorLocks.size = "+doorLocks.size());
			sceneDoorLock = 0;
		}
	}
	
	public BleLock get_lock_to_open() {
		BleLock doorlock_to_open = null;
		judgeSceneDoorLock();
		// Scene 1 returns the strongest permitted type 1 lock, or null if no type 1 candidate is
		// permitted. Scenes 2 and 3 return the strongest type 2 or type 4 lock regardless of
		// permission. So only types 1, 2 and 4 can come back, and scene 2 with only type 3
		// candidates gives null.
		if (sceneDoorLock == 1) {
			for (int i = 0; i < doorLocks.size(); i++) {
				if (doorLocks.get(i).get_type() == 1&&doorLocks.get(i).isHasPermission()) {
					doorlock_to_open = doorLocks.get(i);
					break;
				}
			}
		}
		else if (sceneDoorLock == 2) {
			for (int i = 0; i < doorLocks.size(); i++) {
				if (doorLocks.get(i).get_type() == 2) {
					doorlock_to_open = doorLocks.get(i);
					break;
				}
			}
		}
		else if (sceneDoorLock == 3) {
			for (int i = 0; i < doorLocks.size(); i++) {
				if (doorLocks.get(i).get_type() == 4) {
					doorlock_to_open = doorLocks.get(i);
					break;
				}
			}
		}
		else {
			doorlock_to_open = null;
		}
		return doorlock_to_open;
	}

	private void judgeSceneBarrierGate() {
		sceneBarrierGate = 0;
		// 选拔出typ
		barrierGates.clear();
		synchronized(locks) {
			for (BleLock bglock : locks) {
				if (bglock.get_type() == 6) {
					barrierGates.add(bglock);
				}
			}
		}

		if (barrierGates.size() > 0) {
			Collections.sort(barrierGates, new Comparator<BleLock>() {
				@Override
				public int compare(BleLock o1, BleLock o2) {
					return Double.compare(o2.get_rssi_filter(), o1.get_rssi_filter());
				}
			});
			// getBarrierGateToOpen reads this outcome from sceneDoorLock as the value 4. Gates get
			// no RSSI floor here; the floor is applied when one is picked.
			sceneDoorLock = 4;
		}
		else {
			sceneDoorLock = 0;
		}
	}

	public BleLock getBarrierGateToOpen() {
		BleLock barrier_gate_to_open = null;
		judgeSceneBarrierGate();
		if (sceneDoorLock == 4) {
			for (int i = 0; i < barrierGates.size(); i++) {
				// Strictly above -100, unlike the >= checks for door locks. The first gate that
				// passes is the strongest one.
				if (barrierGates.get(i).get_type() == 6 && barrierGates.get(i).get_rssi_filter() > open_lock_rssi_min[1]) {
					barrier_gate_to_open = barrierGates.get(i);
					break;
				}
			}
		}
		else {
			barrier_gate_to_open = null;
		}
		return barrier_gate_to_open;
	}
}
