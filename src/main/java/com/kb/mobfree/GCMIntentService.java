package com.kb.mobfree;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.kb.common.Backgammon;
import com.kb.common.Native;
import com.kb.common.NativeManager;
import com.kb.common.Utils;
import com.kb.notifications.ApplicationVersionHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class GCMIntentService extends GCMBaseIntentService
{	
    private static final String TAG = "GCMIntentService";
    /**
     * Sender id given to the GCM base service for registration.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static final int PUSH_NOTIFICATION_NONE = 0;
	private static final int PUSH_NOTIFICATION_TOURNAMENT_READY = 1;
	private static final int PUSH_NOTIFICATION_TOURNAMENT_PLAY = 2;
	private static final int PUSH_NOTIFICATION_INVITE_FRIEND = 3;
	   
    public GCMIntentService()
    {
        super(SENDER_ID);

        Instance = this;
    }
    
    public static GCMIntentService Instance = null; 

    @Override
    protected void onRegistered(Context context, String registrationId)
    {
        Log.i(TAG, "Device registered");
        ApplicationVersionHelper.putCurrentPackageVersionInPreferences(context);            
    }

    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
        Log.i(TAG, "Device unregistered");        
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
        Log.i(TAG, "Received new message");
        
		// Only RECEIVE intents are handled; a null action would throw here.
		if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
		{
			// A system notification is shown only when there is no GL view or it is paused; the
			// app itself is told about the message by the code further down.
			if((Backgammon.mGLView == null) || (Backgammon.backgammon.pauseGLView))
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
				    	// loc_key names a string resource; an unknown key gives id 0, and
				    	// getString then throws.
				    	int id = context.getResources().getIdentifier(loc_key, "string", context.getPackageName());
				    	alert = context.getString(id);
				    	
				    	String loc_arg1 = intent.getExtras().getString("loc_arg1");
				    	String loc_arg2 = intent.getExtras().getString("loc_arg2");
				    				    	
				    	List<Object> tokens = new ArrayList<Object>();
						if((loc_arg1 != null) && !loc_arg1.equals("")) 
						{
							try {
								// Each argument is URL-decoded and added only if it is not empty,
								// so when only loc_arg2 is present it fills the first format slot.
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
						if (tokens.size() > 0) 
						{
							alert = String.format(alert, tokens.toArray());
						}
				    }
			    }

			    Intent activity_intenet = new Intent(context, Application.class);
			    Utils.generateNotification(context, alert, activity_intenet);
		    }
		    
			// without a GL view the intent is kept until Init() is called
			if(Backgammon.mGLView != null)
			{
				processIntent(context, intent);
			}
			else
			{
				// Only the latest intent is kept, so an earlier waiting message is replaced.
				GCMIntentService.delayedIntent = intent;
			}
		}        
    }
    
    private static Intent delayedIntent = null;
    /**
     * Called from StartApplication once the GL view exists, to pass on a message that came while
     * there was none.
     */
    public void Init()
    {
    	if(GCMIntentService.delayedIntent != null)
    	{
    		processIntent(Application.application, GCMIntentService.delayedIntent);
    		
    		GCMIntentService.delayedIntent = null;
    	}
    }
    
    private void processIntent(Context context, Intent intent)
    {
		String action = intent.getExtras().getString("action");
		if(action != null)
		{
			final int actionId = Integer.parseInt(action);
			if(actionId != PUSH_NOTIFICATION_NONE)
			{
				// delayedIntent is still set while Init runs, so a message kept for later is
				// always reported as coming from the background.
				final boolean fromBackgrountd = ((GCMIntentService.delayedIntent != null) || Backgammon.backgammon.pauseGLView);
				// A missing or non-numeric tournamentId or friendId throws NumberFormatException.
				final int tournamentId = ((actionId == PUSH_NOTIFICATION_TOURNAMENT_PLAY) ? Integer.parseInt(intent.getExtras().getString("tournamentId")) : 0);
				final int friendId = ((actionId == PUSH_NOTIFICATION_INVITE_FRIEND) ? Integer.parseInt(intent.getExtras().getString("friendId")) : 0);
						
				if(actionId > 0)
				    Backgammon.mGLView.queueEvent(new Runnable()
	    			{
	    				public void run()
	    				{							
	    					Native.PushNotification(
    							NativeManager.Instance, 
    							fromBackgrountd,
    							actionId, 
    							((actionId == PUSH_NOTIFICATION_TOURNAMENT_PLAY) ? tournamentId : ((actionId == PUSH_NOTIFICATION_INVITE_FRIEND) ? friendId : 0))
							);
	    				}
	    			});
			}
		}
    }
    
    @Override
    protected void onDeletedMessages(Context context, int total)
    {
        Log.i(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId)
    {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId)
    {
        Log.i(TAG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }
    
}
