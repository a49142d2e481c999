/*
 * Receives Firebase push messages and the push token, which is stored in notification_prefs for
 * getToken. A message's data become intent extras. When the core isn't initialized or the GL view
 * is paused, it also shows a notification that opens Application. The intent then goes to
 * processIntent, or, while there is no core, waits in delayedIntent until a null call passes it
 * on; only the latest such message is kept. processIntent turns the action and its id into one
 * Native.ProcessNotification call, run through Backgammon's execute.
 */
package com.kb.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.kb.common.Backgammon;
import com.kb.common.Native;
import com.kb.common.NativeManager;
import com.kb.common.Utils;
import com.kb.mobfree.Application;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FCMService extends FirebaseMessagingService
{	
    private static final String TAG = "FCMService";
    private static final String TOKEN_KEY = "token";

	/**
	 * Codes carried in the "action" extra; NONE, like a missing action, sends nothing to the core.
	 */
	private static final int PUSH_NOTIFICATION_NONE = 0;
	private static final int PUSH_NOTIFICATION_TOURNAMENT_READY = 1;
	private static final int PUSH_NOTIFICATION_TOURNAMENT_PLAY = 2;
	private static final int PUSH_NOTIFICATION_INVITE_FRIEND = 3;
	   
    /**
     * The token is kept until the core is up, which asks for it with getToken.
     */
    public static String getToken()
    {
        // Gives an empty string until onNewToken has stored a token.
        return Utils.context.getSharedPreferences(ApplicationVersionHelper.PREFS_NAME, Context.MODE_PRIVATE).getString(TOKEN_KEY, "");
    }

    @Override
    public void onNewToken(String registrationId)
    {
        Log.i(TAG, "Device registered");
        getSharedPreferences(ApplicationVersionHelper.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(TOKEN_KEY, registrationId).apply();
        // Records which build the new token was issued to.
        ApplicationVersionHelper.putCurrentPackageVersionInPreferences(this);            
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        Log.i(TAG, "Received new message");
        Context context = this;
        // The message's data are read as the intent's extras, which are there even when empty.
        Intent intent = new Intent().putExtras(new Bundle());
        for (Map.Entry<String, String> entry : message.getData().entrySet())
            intent.putExtra(entry.getKey(), entry.getValue());

		// The notification text is a non-empty body if there is one; otherwise loc_key names a
		// string resource, whose format is filled with the URL-decoded loc_arg1 and loc_arg2.
		if(!Backgammon.isInitialized() || Backgammon.getInstance().pauseGLView)
		{    	
			String alert = "";
			String body = intent.getExtras().getString("body");		        
		    if(body != null && !body.equals(""))
		        alert = body;
		    else
		    {
		    	String loc_key = intent.getExtras().getString("loc_key");
			    if(loc_key != null && !loc_key.equals(""))
			    {
			    	int id = context.getResources().getIdentifier(loc_key, "string", context.getPackageName());
			    	alert = context.getString(id);
			    	
			    	String loc_arg1 = intent.getExtras().getString("loc_arg1");
			    	String loc_arg2 = intent.getExtras().getString("loc_arg2");
			    				    	
			    	List<Object> tokens = new ArrayList<Object>();
					if((loc_arg1 != null) && !loc_arg1.equals("")) 
					{
						try {
							// Example: "a%20b" and "a+b" both decode to "a b".
							loc_arg1 = URLDecoder.decode(loc_arg1, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					    tokens.add(loc_arg1);
					}
					if ((loc_arg2 != null) && !loc_arg2.equals("")) 
					{
						try {
							loc_arg2 = URLDecoder.decode(loc_arg2, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					    tokens.add(loc_arg2);
					}
					// Only present args go into the list, in order, so a message with only
					// loc_arg2 fills the first placeholder, and a message with no args leaves the
					// resource text unformatted.
					if (tokens.size() > 0) 
					{
						alert = String.format(alert, tokens.toArray());
					}
			    }
		    }

		    Intent activityIntent = new Intent(context, Application.class);
		    Utils.generateNotification(context, alert, activityIntent);
	    }
	    
		// without a GL view the intent is kept until the core is up
		if(Backgammon.isInitialized())
		{
			processIntent(intent);
		}
		else
		{
			// A later message arriving before the core is up replaces this one.
			FCMService.delayedIntent = intent;
		}
    }
    
    private static Intent delayedIntent = null;
    /**
     * Passes a message on to the core. Null stands for the message kept while there was no core:
     * Backgammon's initCore passes it once the core is up.
     */
    public static void processIntent(Intent intent)
    {
    	if(intent == null)
    	{
    		if(FCMService.delayedIntent != null)
    		{
    			processIntent(FCMService.delayedIntent);
    			
    			FCMService.delayedIntent = null;
    		}
    		return;
    	}
    	
		// A message without an action extra passes nothing on.
		String action = intent.getExtras().getString("action");
		if(action != null)
		{
			final int actionId = Integer.parseInt(action);
			if(actionId != PUSH_NOTIFICATION_NONE)
			{
				// delayedIntent is still set while it is passed on, so a message kept for later is
				// always reported as coming from the background.
				final boolean fromBackground = ((FCMService.delayedIntent != null) || Backgammon.getInstance().pauseGLView);
				// Example: action "2" with tournamentId "15" sends {"15"}; action "3" reads
				// friendId instead; any other action sends {"0"}.
				final int tournamentId = ((actionId == PUSH_NOTIFICATION_TOURNAMENT_PLAY) ? Integer.parseInt(intent.getExtras().getString("tournamentId")) : 0);
				final int friendId = ((actionId == PUSH_NOTIFICATION_INVITE_FRIEND) ? Integer.parseInt(intent.getExtras().getString("friendId")) : 0);
						
				if(actionId > 0)
				    Backgammon.getInstance().execute(new Runnable()
	    			{
	    				public void run()
	    				{							
	    					Native.ProcessNotification(
    							NativeManager.Instance, 
    							fromBackground,
    							actionId, 
    							new String[] {String.valueOf((actionId == PUSH_NOTIFICATION_TOURNAMENT_PLAY) ? tournamentId : ((actionId == PUSH_NOTIFICATION_INVITE_FRIEND) ? friendId : 0))}
							);
	    				}
	    			});
			}
		}
    }
}
