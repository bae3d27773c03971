/*
 * Keeps the battery level from the latest broadcast as a fraction; it reads 0 until the first
 * broadcast arrives.
 */
package com.torvilia.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * 电池电量变化的广播接收者；记录最后一次广播的剩余电量（0..1）。
 */
public class BatteryChangedReceiver extends BroadcastReceiver {
	private float _remainingPower = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Level 45 on scale 100 gives 0.45; a missing level counts as 0 and a missing scale as
		// 100.
		_remainingPower = (float) level / scale;
	}

	public float getRemainingPower() {
		return _remainingPower;
	}
}
