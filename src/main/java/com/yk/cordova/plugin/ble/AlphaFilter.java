/*
 * Exponentially smooths samples: the first input seeds the output unchanged, and each later input
 * blends in.
 */
package com.yk.cordova.plugin.ble;

public class AlphaFilter {
	private double alpha;
	private double data_out;
	private int phase;	//初始化阶段
	
	public AlphaFilter(double alpha) {
		this.alpha = alpha;
		//分阶段初始化
		this.phase = 0;
	}
	
	public void filter(double data_in) {
		if (this.phase == 0) {
			data_out = data_in;
			this.phase = 1;
		}
		else if (this.phase == 1) {
			// With alpha 0.5, an output of -60 and an input of -70 give -65.
			data_out = alpha * data_out + (1 - alpha) * data_in;
		}
	}
	
	public double get_result() {
		return this.data_out;
	}
}
