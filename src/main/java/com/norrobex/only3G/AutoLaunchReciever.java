/*
 * Starts the data service on any broadcast it receives; the service does nothing unless the stored
 * enabled flag is true.
 */
package com.norrobex.only3G;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoLaunchReciever extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, My3GOnlyService.class));
	}
}
