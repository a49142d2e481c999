package com.kb.mobfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.kb.common.Backgammon;
import com.kb.common.Utils;

/**
 * Bonus alarm receiver; it shows a notification only when the GL view is missing or paused.
 */
public class LocalNotification extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.e("Notification", "onReceive");

	    
		if((Backgammon.mGLView == null) || (Backgammon.backgammon.pauseGLView))
		{
			String alert = context.getString(R.string.BonusNotification);
			Intent comp_intent = new Intent(context, Application.class);
			Utils.generateNotification(context, alert, comp_intent);
		}
	}
}
