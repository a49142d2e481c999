package com.kb.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.kb.common.Backgammon;
import com.kb.common.Native;
import com.kb.common.Utils;
import com.kb.mobfree.Application;
import com.kb.mobfree.R;

/**
 * Receiver of the bonus, trophy shop and tournament alarms; it shows a notification only when the
 * GL view is missing or paused. Its static methods set and clear the alarms.
 */
public class LocalNotification extends BroadcastReceiver
{
	private static final String EXTRA_KIND = "kind";
	private static final int BONUS_NOTIFICATION = 0;
	private static final int TROPHY_SHOP_NOTIFICATION = 1;
	// A tournament alarm's request code is this plus the tournament type, one alarm per type.
	private static final int TOURNAMENT_NOTIFICATION = 2;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.e("Notification", "onReceive");

	    
		if(!Backgammon.isInitialized() || Backgammon.getInstance().pauseGLView)
		{
			int kind = intent.getIntExtra(EXTRA_KIND, BONUS_NOTIFICATION);
			String alert = context.getString(kind == BONUS_NOTIFICATION ? R.string.BonusNotification
					: kind == TROPHY_SHOP_NOTIFICATION ? R.string.TrophyShopNotification : R.string.TournamentNotification);
			Intent comp_intent = new Intent(context, Application.class);
			Utils.generateNotification(context, alert, comp_intent);
		}
	}

	/**
	 * Sets the bonus alarm for when the core says the bonus can be taken; runs on the GL thread.
	 */
	public static void registerNotifications()
	{
		int seconds = Native.GetSecondsToGetBonus();
		if(seconds > 0)
			schedule(BONUS_NOTIFICATION, BONUS_NOTIFICATION, seconds);
	}

	public static void clearNotifications()
	{
		AlarmManager alarmManager = (AlarmManager) Utils.context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(alarmIntent(BONUS_NOTIFICATION, BONUS_NOTIFICATION));
	}

	public static void registerTrophyShopNotification(int daysCount)
	{
		schedule(TROPHY_SHOP_NOTIFICATION, TROPHY_SHOP_NOTIFICATION, daysCount * 24L * 3600);
	}

	/**
	 * The time is in seconds from now.
	 */
	public static void registerTournamentNotification(int time, int type)
	{
		schedule(TOURNAMENT_NOTIFICATION + type, TOURNAMENT_NOTIFICATION, time);
	}

	private static PendingIntent alarmIntent(int requestCode, int kind)
	{
		Intent intent = new Intent(Utils.context, LocalNotification.class);
		intent.putExtra(EXTRA_KIND, kind);
		return PendingIntent.getBroadcast(Utils.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static void schedule(int requestCode, int kind, long seconds)
	{
		AlarmManager alarmManager = (AlarmManager) Utils.context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000, alarmIntent(requestCode, kind));
	}
}
