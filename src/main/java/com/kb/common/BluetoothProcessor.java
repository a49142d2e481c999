/*
 * Runs a Bluetooth game link for the native game engine: a lazily created singleton owns at most
 * one BluetoothSession, which holds the adapter, the chat service and a timing value. start()
 * builds the session on the UI thread, may first ask the user to enable Bluetooth, and after a 500
 * ms delay opens the device list. ActivityResult routes the answers back and connects to the
 * picked device. Handler messages feed incoming packets to Native.BluetoothReceivePacket and
 * report lost links, while onConnected, doMatch, onDisconnected and onCanceled make the matching
 * Native calls on the Backgammon executor. The request flags and mGameStarted are shared by both
 * classes, and doStop clears the state on the UI thread.
 */
package com.kb.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.kb.mobfree.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothProcessor {
    private static final String TAG = "BluetoothProcessor";
	
	/**
	 * Shared instance: getInstance creates it on first use, and disposeInstance stops its session
	 * and drops it so the next getInstance builds a fresh one.
	 */
	private static BluetoothProcessor _instance;	
	public static void disposeInstance() {
		if (_instance == null)
			return;
		_instance.Dispose();
		_instance = null;
	}
	
    private AlertDialog connectingAlert = null;    
    /**
     * Both flags start true, meaning no request is outstanding. showDeviceList and start set one
     * false when they launch an activity for result, ActivityResult acts only while the matching
     * flag is false, and hideAlerts sets both true so late results are ignored.
     */
    private boolean mRequestBTHidden = true;
    private boolean mRequestConnectHidden = true;
    /**
     * True from onConnected until doStop or start; it makes a state-0 change count as a disconnect
     * and makes stop() wait 500 ms.
     */
    private boolean mGameStarted = false;

    public class BluetoothSession {
    
	    // Message types sent from the BluetoothChatService Handler
	    public static final int MESSAGE_STATE_CHANGE = 1;
	    public static final int MESSAGE_READ = 2;
	    public static final int MESSAGE_WRITE = 3;
	    public static final int MESSAGE_DEVICE_NAME = 4;
	    public static final int MESSAGE_TOAST = 5;

	    // Intent request codes
	    public static final int REQUEST_CONNECT_DEVICE = 201;
	    public static final int REQUEST_ENABLE_BT = 202;

	    // Key names received from the BluetoothChatService Handler
	    public static final String DEVICE_NAME = "device_name";
	    public static final String TOAST = "toast";
	    
    
		private BluetoothAdapter mBluetoothAdapter = null;
		private BluetoothChatService mChatService = null;
		private String mConnectedDeviceName = null;
	    /**
	     * Holds the wall-clock time in ms when start() last ran, and after onConnected the elapsed
	     * ms until connection. For example, starting at 1,000,000 and connecting at 1,004,500
	     * gives 4500; the int cast of this value goes to the native calls.
	     */
	    private long gameSessionStart = 0;


		public BluetoothSession() {
	        // Get local Bluetooth adapter
	        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	        // If the adapter is null, then Bluetooth is not supported
	        if (mBluetoothAdapter == null) {
	            onError(Utils.context.getString(R.string.unsupported_bluetooth));
	            return;
	        }
	        
		}
		
		/**
		 * Must be fed the host activity's onActivityResult data. Each case runs at most once per
		 * launched request because it sets its flag back to true first. A non-OK result calls
		 * onCanceled, which closes the native game but leaves the session in place.
		 */
		public void ActivityResult(int requestCode, int resultCode, Intent data) {
	        switch (requestCode) {
	        case REQUEST_CONNECT_DEVICE:
	        	if (mRequestConnectHidden) break;
	        	mRequestConnectHidden = true;
	        	
	            // When DeviceListActivity returns with a device to connect
	            if (mChatService == null) break;
	        	
	            // A device result with no chat service is dropped without onCanceled; otherwise
	            // the returned address is looked up on the adapter and connected.
	            if (resultCode == Activity.RESULT_OK) {
	                // Get the device MAC address
	                String address = data.getExtras()
	                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

	                // Get the BluetoothDevice object
	                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
	                // Attempt to connect to the device
	                mChatService.connect(device);                
	            }
	            else {
	            	onCanceled();
	            	return ;
	            }
	            break;
	        case REQUEST_ENABLE_BT:
	        	// Once Bluetooth is on, start() runs again, now creates the chat service and
	        	// returns true, so resume() can open the device list.
	        	if (mRequestBTHidden) break;
	        	mRequestBTHidden = true;

	        	
	            // When the request to enable Bluetooth returns
	            if (resultCode == Activity.RESULT_OK) {
	                // Bluetooth is now enabled, so set up a chat session
	                if (start())
	                	resume();
	                
	                break;
	            } else {
	            	onCanceled();
	            	return ;
	            }
	        }
		}
		
		/**
		 * Asks the system to make this device discoverable for 300 seconds, but only when it is
		 * not already connectable and discoverable.
		 */
		public void ensureDiscoverable() {
	        if (mBluetoothAdapter.getScanMode() !=
	            BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
	            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
	            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
	            Utils.context.startActivity(discoverableIntent);
	        }			
		}
		
		/**
		 * Waits 500 ms on a Timer thread, then on the UI thread opens the device picker and starts
		 * the chat service if it reports state 0.
		 */
		public void resume() {
	        if (mBluetoothAdapter == null) return;
		        
	        Timer time = new Timer();
			time.schedule(new TimerTask() { 
	    		public void run() {
	    			// The timer's one task: its thread ends with it.
	    			time.cancel();
	    			Utils.context.runOnUiThread(new Runnable() { 
	    				public void run() {
	    					showDeviceList();
	    			        if (mChatService != null) {
	    			            // Only if the service is idle (state 0) do we know that we haven't started already
	    			            if (mChatService.getState() == 0) {
	    			              // Start the Bluetooth chat services
	    			              mChatService.start();
	    			            }
	    			        }				
	    				}
	    			});
	    		} 
	    	}, 500);

		}

		
		/**
		 * Built with the no-argument constructor, so it delivers on the looper of the thread that
		 * creates the session, which is the UI thread when onStart creates it.
		 */
		private final Handler mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	            case MESSAGE_STATE_CHANGE:
	            	// State 0 means the connection is gone
	            	if (msg.arg1 == 0 && mGameStarted) {
	            		onDisconnected();
	            	}
	            	
	                break;
	            case MESSAGE_WRITE:
	                break;
	            case MESSAGE_READ:
	                final byte[] buffer = (byte[]) msg.obj;
                    // Packets are forwarded with the int cast of gameSessionStart and are dropped
                    // when no Backgammon instance is allocated.
                    if (Backgammon.isAllocated()) {
                        Backgammon.getInstance().execute(new Runnable() {
                            public void run() {
	                    		Native.BluetoothReceivePacket(NativeManager.Instance, (int)gameSessionStart, buffer);	
                            }
                        });
                    }

	                break;
	            case MESSAGE_DEVICE_NAME:
	                // save the connected device's name
	                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Toast.makeText(Utils.context, 
		                Utils.context.getString(R.string.connected, 
	        	        mConnectedDeviceName), Toast.LENGTH_SHORT).show();
	            	
	                break;
	            case MESSAGE_TOAST:
	                Toast.makeText(Utils.context, msg.getData().getString(TOAST),
	                               Toast.LENGTH_SHORT).show();
	                break;
	            }
	        }
	    };

		
		/**
		 * Returns true only when the adapter exists and is enabled. It records the start time
		 * first, so the elapsed time that onConnected computes counts from the latest call,
		 * including the second call made after Bluetooth is enabled. The chat service is created
		 * only once, so repeated calls keep the existing service.
		 */
		public boolean start() {
	        if (mBluetoothAdapter == null) return false;
	        
	        gameSessionStart = Calendar.getInstance().getTimeInMillis();
        
            // If BT is not on, request that it be enabled.
	        if (!mBluetoothAdapter.isEnabled()) {
	        	mRequestBTHidden = false;
	            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            Utils.context.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	            return false;
	        }

	        // Otherwise, setup the chat session
	        if (mChatService == null) {
	        	mChatService = new BluetoothChatService(Utils.context, mHandler);
	        }
	        
	        return true;
		}


		/**
		 * Stops and drops the chat service; a later start() creates a new one.
		 */
		public void stop() {
	        if (mBluetoothAdapter == null) return;
		
	        // Stop the Bluetooth chat services
	        if (mChatService != null) mChatService.stop();
	        mChatService = null; 
		}


		/**
		 * Posts to the UI thread, where the handler and stop() also run. A buffer sent while not
		 * in state 3, or after stop, is dropped without notice.
		 */
		public void sendData(final byte[] buffer) {
            Utils.context.runOnUiThread(new Runnable() { 
				public void run() {
					// Write only while connected (state 3)
					if (mChatService != null && mChatService.getState() == 3)
			            mChatService.write(buffer);
    			}
			});
		}
		
	}
	
	private BluetoothSession mSession = null;
	
	public BluetoothProcessor() {		
	}
	
	public static BluetoothProcessor getInstance() {
		if (_instance == null) _instance = new BluetoothProcessor();
		return _instance;
	}
	
	/**
	 * Stops the session but leaves _instance set; only disposeInstance clears it.
	 */
	public void Dispose() {
		doStop();
	}

	public boolean isAvailable() {
		return mSession != null;	
	}
	
	public BluetoothSession GetSession() {
		return mSession;
	}
	
	/**
	 * Called on the UI thread by doStop, onConnected and onStart. finishActivity closes the
	 * Bluetooth-enable and device-list screens if they are still open.
	 */
	private void hideAlerts() {
		if (connectingAlert != null) {
    		connectingAlert.dismiss();
			connectingAlert = null;
    	}
    	
        mRequestBTHidden = true;
        mRequestConnectHidden = true;
    	
        Utils.context.finishActivity(BluetoothSession.REQUEST_ENABLE_BT);
        Utils.context.finishActivity(BluetoothSession.REQUEST_CONNECT_DEVICE);
	}

	/**
	 * Only closes the native game on the Backgammon executor; the session and the Bluetooth link
	 * stay up.
	 */
	public void onCanceled() {
        if (Backgammon.isAllocated()) {
            Backgammon.getInstance().execute(new Runnable() {
                public void run() {
		        	Native.CloseGame(NativeManager.Instance);           	
                }
            });
        }
    }
	
	private void onError(final String errorMsg) {
		Utils.context.runOnUiThread(new Runnable() {     
			public void run() {
                Toast.makeText(Utils.context, errorMsg, Toast.LENGTH_LONG).show();
			}
		});
        doStop();
	}
	
	/**
	 * Clears mGameStarted at once on the calling thread. The alert cleanup and session stop run on
	 * the UI thread, so when called from another thread, mSession may still be set right after
	 * this returns.
	 */
	private void doStop() {
		mGameStarted = false;
		Utils.context.runOnUiThread(new Runnable() {     
			public void run() {
		    	hideAlerts();
		        if (mSession == null) return;
		        
				mSession.stop();
		        mSession = null;        

			}
		});
	}
	
	/**
	 * Returns early once the session is gone, so a disconnect reported after doStop does not
	 * finish the game again.
	 */
	public void onDisconnected() {
        if (mSession == null) return;
        
        if (Backgammon.isAllocated()) {
            Backgammon.getInstance().execute(new Runnable() {
                public void run() {
		        	Native.FinishGame(NativeManager.Instance);           	
                }
            });
        }
        
        doStop();
	}

	private void doMatch() {
		// Read once: the UI thread may stop the session meanwhile.
		final BluetoothSession session = mSession;
        if (session == null) return;

		Log.i(TAG, "gameSessionStart " + (int)session.gameSessionStart);
        if (Backgammon.isAllocated()) {
            Backgammon.getInstance().execute(new Runnable() {
                public void run() {
                    Native.BluetoothNewGame(NativeManager.Instance, (int)session.gameSessionStart);
                }
            });
        }
	}
	
	
	public void sendNetworkPacket(byte[] packet) {
		if (mSession != null) {
			mSession.sendData(packet);
		}
	}
	
	/**
	 * Turns gameSessionStart into the ms elapsed since start() and marks the game started, so
	 * later state-0 changes count as disconnects. It then starts the match 500 ms later on a Timer
	 * thread.
	 */
	public void onConnected() {
		Utils.context.runOnUiThread(new Runnable() { 
			public void run() {
		    	hideAlerts();
            	Utils.context.closeOptionsMenu();
			}
		});
		
		if (mSession == null) return;
		
		Log.i(TAG, "Match START session: " + mSession.gameSessionStart);
		mSession.gameSessionStart = Calendar.getInstance().getTimeInMillis()-mSession.gameSessionStart;
		mGameStarted = true;
		// Start the match after a short delay
		Timer time = new Timer();
		time.schedule(new TimerTask() { 
    		public void run() {
    			time.cancel();
    			doMatch();
    		} 
    	}, 500);
	}
	
	/**
	 * Builds and shows a dialog, so it belongs on the UI thread. Cancel only closes the native
	 * game; the dialog itself is dismissed later by hideAlerts.
	 */
	public void showConnecting(BluetoothDevice device) {
		// Only one connecting dialog is kept; an older one is dismissed before it is replaced.
		if (connectingAlert != null) connectingAlert.dismiss();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(Utils.context);
		builder.setMessage(Utils.context.getString(R.string.connecting, device.getName()));
		builder.setCancelable(false);
		builder.setNegativeButton(Utils.context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				onCanceled();
			}
		});
		connectingAlert = builder.create();
	
		connectingAlert.show();
	}
	
    /**
     * Launch the DeviceListActivity to see devices and do scan
     */
    public void showDeviceList() {
    	// Marks the device-list request as outstanding so ActivityResult acts on its result.
    	mRequestConnectHidden = false;
        // Launch the DeviceListActivity to see devices and do scan
        Intent serverIntent = new Intent(Utils.context, DeviceListActivity.class);
        Utils.context.startActivityForResult(serverIntent, BluetoothProcessor.BluetoothSession.REQUEST_CONNECT_DEVICE);
    }

	/**
	 * Resets the game flag at once and builds the session on the UI thread, which gives the
	 * session's handler its looper.
	 */
	public void start() {	
    	mGameStarted = false;
		Utils.context.runOnUiThread(new Runnable() {     
			public void run() {
		    	onStart();
			}
		});
	}

	private void onStart() {
    	hideAlerts();
    	
        mSession = new BluetoothSession();
        // Without Bluetooth the session's error cleanup has run before it was set here.
        if (mSession.mBluetoothAdapter == null) {
        	mSession = null;
        	return;
        }

        if (mSession.start()) {
        	mSession.resume();
        }
	}

	/**
	 * While a game is running, the stop waits 500 ms on a Timer thread; otherwise it runs
	 * immediately.
	 */
	public void stop() {
        if (mGameStarted) {
         	// Stop after a short delay while a game is running
            Timer time = new Timer();
            time.schedule(new TimerTask() { 
        		public void run() {
        			time.cancel();
        			doStop();
        		} 
        	}, 500);
        }
        else doStop();
	}
}
