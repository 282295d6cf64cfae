/*
 * Starts StudyService whenever any broadcast arrives, passing an isFirstOpen extra set to true.
 */
package com.dralatro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LaunchReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent tIntent = new Intent(context , StudyService.class);
		tIntent.putExtra("isFirstOpen", true);
		context.startService(tIntent);
	}
}
