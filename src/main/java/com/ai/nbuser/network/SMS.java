/*
 * Sends text messages for page scripts through the default SmsManager.
 */
package com.ai.nbuser.network;

import android.app.PendingIntent;
import android.content.Intent;
import android.telephony.SmsManager;

import com.ai.nbuser.AlwaysWLAN;

public class SMS extends AlwaysNetwork {

	private static final long serialVersionUID = 712112109891401034L;
	
	private SmsManager smsManager;
	private PendingIntent intent;
	
	public SMS(AlwaysWLAN context) {
		this.context = context;
		this.smsManager = SmsManager.getDefault();
		// A broadcast with an empty Intent serves as the sent notice, and no delivery notice is
		// requested.
		this.intent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
	}
	
	public void send(String address, String text) {
		smsManager.sendTextMessage(address, null, text, intent, null);
	}
}
