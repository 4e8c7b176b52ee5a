/*
 * Starts BgService when any broadcast arrives, whatever the intent's action, so every delivery
 * calls onStartCommand again.
 */
package com.jalvavik.islamicclassroom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BrodReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent myIntent = new Intent(context, BgService.class);
		context.startService(myIntent);
	}

}
