/*
 * Starts WELVEBEXService through the application context whenever this receiver gets a broadcast,
 * then sends a local "ACTION_MAIN_PROCESS" broadcast; any exception is printed and swallowed.
 */
package com.welvebex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvebex.app.service.WELVEBEXService;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent pIntent) {
		try {
			WELVEBEXApplication.getWELVEBEXApplicationContext().startService(
					new Intent(context, WELVEBEXService.class));
			WELVEBEXApplication.getLocalBroadcastManagerInstance().sendBroadcast(
					new Intent("ACTION_MAIN_PROCESS"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
