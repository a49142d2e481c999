/*
 * Maps permission names to label string resources and asks Android for runtime permissions,
 * explaining them in a dialog when needed. One instance is created lazily from Utils.context, and
 * constructing it registers an activity-result launcher and at once asks for the notification
 * permission on Android 13 and later. checkPermissions records a listener and starts a request
 * whose outcome arrives when the activity forwards onRequestPermissionsResult, which calls the
 * listener only if every result is granted. checkPermissionsSilently only tests current grants
 * without asking.
 */
package com.kb.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Permissions 
{
	// ================================================================================
    // INTERFACES
    // ================================================================================
	
	public interface PermissionListener 
	{
		public void onSuccess();
	}
	
	// ================================================================================
    // PRIVATE FIELDS
    // ================================================================================

	private Activity mActivity;
	/**
	 * Keys are permission strings and values are string resource ids for their labels; only
	 * permissions in this map can be named in the dialog text.
	 */
	private Map<String, Integer> mPermissionsName = new HashMap<String, Integer>();
	/**
	 * Passed with every requestPermissions call; onRequestPermissionsResult ignores any other
	 * code.
	 */
	private final int REQUEST_CODE_PERMISSION = 100;
	
	/**
	 * Replaced by each checkPermissions call, so a later call takes over from an earlier one still
	 * waiting for its result.
	 */
	private PermissionListener mListener = null;
	
	// ================================================================================
    // STATIC METHODS
    // ================================================================================
	
	private static Permissions _instance;
	
	public static Permissions getInstance() 
	{
		// Built lazily from Utils.context, so that field must be set first; the constructor's
		// launcher registration and notification prompt happen on this first call.
		if (_instance == null)
			_instance = new Permissions(Utils.context);
		
		return _instance;
	}
	
	public static void dispose() 
	{
		if (_instance != null) 
		{
			// Clears the label map and drops the instance; the next getInstance builds a fresh one
			// and runs the notification prompt again.
			_instance.Dispose();
			_instance = null;
		}
	}
	
	// ================================================================================
    // CONSTRUCTION
    // ================================================================================
	
	public Permissions(Activity activity)
	{
		mActivity = activity;
		
		// Write access is mapped only below Android 11.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
			mPermissionsName.put("android.permission.WRITE_EXTERNAL_STORAGE", R.string.permissions_write_sstorage);
		
		// Read access maps to READ_EXTERNAL_STORAGE below Android 13 and to READ_MEDIA_IMAGES from
		// 13 on, where POST_NOTIFICATIONS is also added.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
			mPermissionsName.put("android.permission.READ_EXTERNAL_STORAGE",R.string.permissions_read_sstorage);
		else
			mPermissionsName.put("android.permission.READ_MEDIA_IMAGES",R.string.permissions_read_mstorage);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			mPermissionsName.put(Manifest.permission.POST_NOTIFICATIONS, R.string.permissions_post_notification);
		
		mPermissionsName.put(Manifest.permission.CAMERA, R.string.permissions_camera);
		
		// Field initializers run before this constructor body, so requestPermissionLauncher is
		// already registered when this may launch it.
		askNotificationPermission();
	}
	
	public void Dispose() 
	{
		mPermissionsName.clear();
	}

	
	// ================================================================================
	// PUBLIC METHODS
	// ================================================================================

	public boolean checkPermissions(final String permission[], final PermissionListener listener) 
	{
		mListener = listener;
		List<Integer> permsArray = new ArrayList<Integer>();
		List<String>  permissionsArray = new ArrayList<String>(); 

		for (int i = 0; i < permission.length; i++) 
		{
			if (mActivity.checkSelfPermission(permission[i]) != PackageManager.PERMISSION_GRANTED) 
			{
				permissionsArray.add(permission[i]);
				// Every permission lacking a grant is requested; it also goes into the labelled
				// list when Android says no rationale is due, which holds both before the first
				// request and after the user chose not to be asked again.
				if (!mActivity.shouldShowRequestPermissionRationale(permission[i])) 
				{
					// getString later unboxes this id, so every permission reaching this line
					// needs an entry in mPermissionsName.
					permsArray.add(mPermissionsName.get(permission[i]));
				}
			}
		}
		
		if (permissionsArray.size() > 0) 
		{
		    // If any permission is labelled, one non-cancelable dialog names them all and the
		    // request starts only on OK. If the activity is finishing, neither dialog nor request
		    // happens, yet false is still returned.
		    if (permsArray.size() > 0) 
		    {
		    	if (!mActivity.isFinishing())
		    	{
					String permissionText = mActivity.getString(R.string.permissions_text);

					// The text is permissions_text, a space, then the labels joined by ", ": for
					// camera and read storage it reads "<text> <camera>, <read>".
					permissionText = permissionText + " " + mActivity.getString(permsArray.get(0));

					for (int i = 1;i < permsArray.size(); i++) 
						permissionText = permissionText + ", " + mActivity.getString(permsArray.get(i));

					new AlertDialog.Builder(mActivity).setMessage(permissionText).setPositiveButton("OK", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							mActivity.requestPermissions(permissionsArray.toArray(new String[permissionsArray.size()]), REQUEST_CODE_PERMISSION);
						}
					}).setCancelable(false).create().show();
		    	}
				
				return false;
		    }

		    // When a rationale is due for every missing permission, they are requested at once
		    // without the dialog.
		    mActivity.requestPermissions(permissionsArray.toArray(new String[permissionsArray.size()]), REQUEST_CODE_PERMISSION);
		    
		    return false;
		}

		// Everything is already granted: true is returned without calling the listener, so the
		// caller must act on the return value in this case.
		return true;
	}
	
	public boolean checkPermissionsSilently(final String permission[]) 
	{
		// Checks grants only and shows nothing; an empty array yields true.
		for (int i = 0; i < permission.length; i++) 
		{
			if (mActivity.checkSelfPermission(permission[i]) != PackageManager.PERMISSION_GRANTED) 
				return false;
		}
		
		return true;
	}
	
	public void onRequestPermissionsResult(int requestCode, final String[] permission, final int[] grantResults)
	{
	    switch (requestCode) 
	    {
	        case REQUEST_CODE_PERMISSION: 
	        {
	            // Any denial toasts and stops; the listener fires only
	            // if all were granted. An empty result array counts as success.
	            for (int i = 0; i < grantResults.length; i++) 
	            {
	                if (grantResults[i] == PackageManager.PERMISSION_DENIED) 
	                {
	                    Toast.makeText(mActivity, mActivity.getString(R.string.permissions_response), Toast.LENGTH_SHORT).show();
	                    
	                    // A denial before Backgammon is allocated also finishes the activity; once
	                    // it exists, only the toast is shown.
	                    if (!Backgammon.isAllocated())
	                    {
	                    	if (Utils.context != null)
	                    		Utils.context.finish();
	                    }

	                    return;
	                }
	            }
	            
	            if (mListener != null)
	            	mListener.onSuccess();
	            
	            break;
	        }

	    }
	}
	
	/**
	 * Registered during construction through Utils.context; androidx requires
	 * registerForActivityResult before the activity is started, so getInstance must first run
	 * early in the activity's life. A grant triggers an FCM token request, and a refusal does
	 * nothing.
	 */
	private final ActivityResultLauncher<String> requestPermissionLauncher = Utils.context.registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> 
	{
	    if (isGranted) 
	    	Backgammon.getInstance().requestFCMToken();
	});
	
	private void askNotificationPermission()
	{
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) 
	    {
	      if (mActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) 
	      {              
	        // Only on Android 13 and later and only while not yet granted. If a rationale is due,
	        // a dialog offers Allow, which launches the request, and Okay, which closes without
	        // asking; otherwise the system prompt is launched directly.
	        if (mActivity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) 
	        {
	        	String permissionText = mActivity.getString(R.string.permissions_post_notification);
	        	new AlertDialog.Builder(mActivity)
	        	.setMessage(permissionText)
	        	.setPositiveButton(R.string.permissions_allow, new DialogInterface.OnClickListener()
	        	{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
					}
	        	})
	        	.setNeutralButton(R.string.alert_okay, new DialogInterface.OnClickListener()
	        	{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						return;
					}
	        	})
	        	.create().show();
	        }
	        else 
	          requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
	        
	      }
	    }
	}
}
