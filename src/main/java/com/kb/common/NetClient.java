/*
 * Keeps one TCP connection to the game server and passes its packets to native code. connect
 * starts a ConnectingThread that opens the static socket and posts message 201 to a Handler on the
 * UI thread. That Handler starts a ConnectionThread and tells native code the link is up.
 * ConnectionThread splits the byte stream into length-prefixed packets and posts each one as
 * message 2, which the Handler queues onto the GL thread. Failures are counted through
 * connectFails, and outgoing bytes go out through sendNetworkPacket.
 */
package com.kb.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class NetClient implements NetProcessor.INetProcessorDelegate {

	public static NetClient Instance;
	
	/**
	 * Static guard that makes a second connect do nothing until the current attempt ends. It is
	 * cleared on success and in failed().
	 */
	public static boolean connecting;
	
	private String serverHost;
	private int serverPort;
	
	private Handler mHandler = null;
	
	/**
	 * These are static, so the socket and threads are shared by every NetClient instance, and a
	 * new instance sees the previous one's connection.
	 */
	private static Socket socket = null;
	private static ConnectionThread connectionThread = null;
	private static ConnectingThread connectingThread = null;
	
	private boolean testRequestSuccess = false;
	/**
	 * Counts consecutive failures for connectFails. It resets to 0 after a successful connect or
	 * after the fourth failure.
	 */
	private int connectTryings = 0;
	
	public NetClient() {
		CreateHandler();
	}
	
	public void Destroy() {
		disconnect();
	
		Instance = null;
	}
	
	/**
	 * A Handler binds to the looper of the thread that creates it, so it is built on the UI
	 * thread. The null check keeps a single Handler if this runs twice.
	 */
	private void CreateHandler() {
		Utils.context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mHandler != null) return;
				
				mHandler = new Handler() {
					public void handleMessage(Message msg) {
						// Message 2 carries a complete packet in obj and its size in arg1, and is
						// passed to native code on the GL thread.
						if (msg.what == 2) {
							final byte[] buffer = (byte[]) msg.obj;
							final int size = msg.arg1;
							if (Backgammon.mGLView != null) {
								Backgammon.mGLView.queueEvent(new Runnable() {
									public void run() {
										Native.NetReceivePacket(NativeManager.Instance, buffer, size);
									}
								});
							}
						} else if (msg.what == 201) {
							if (socket != null) {
								connectionThread = new ConnectionThread(socket);
				      			connectionThread.start();
				      			if (Backgammon.mGLView != null) {
				      				Backgammon.mGLView.queueEvent(new Runnable() {
				      					public void run() {
				      						Native.NetConnected(NativeManager.Instance);
				      					}
				      				});
				      			}
							}
						}
					}
				};
			}
		});
	}
	
	public void connect(String newHost, int newPort) {
		if (connecting) return;
		connecting = true;
		
		serverHost = newHost;
		serverPort = newPort;
		
		Log.e("MOB", "Попытка соединения с "+newHost+":"+newPort);
			      	
      	connectingThread = new ConnectingThread();
      	connectingThread.start();
	}
		
	public class ConnectingThread extends Thread {
        public void run() {
        	try {
        		// Blocks until the socket opens or throws, which is why this runs off the UI
        		// thread.
        		socket = new Socket(serverHost, serverPort);
				
        		connecting = false;
        		
		        if (socket == null) return;
      			
      			connectTryings = 0;
      			
      			connectingThread = null;
      			
      			Log.e("MOB", "Прямое соединение установлено");
        		
        		// CreateHandler builds the Handler later on the UI thread. Sending through
        		// runOnUiThread puts the message behind any pending Handler creation on the same
        		// queue.
        		if (mHandler == null) CreateHandler();
      			
      			Utils.context.runOnUiThread(new Runnable() {								
      				@Override
      				public void run() {
      					mHandler.obtainMessage(201).sendToTarget();
      				}
      			});
        	} catch(NullPointerException e) {
        		Log.e("NullPointerException", "Ошибка при соединении");
        		failed();
        	} catch (UnknownHostException e) {
        		Log.e("UnknownHostException", "Ошибка при соединении");
				failed();
			} catch (IOException e) {
				Log.e("IOException", "Ошибка при соединении");
				failed();
			}
        }
        
        /**
         * On each of the first three failures, connectFails returns true and NetConnectFailed is
         * reported. The first failure also probes the public test address when a network is
         * active. The fourth returns false, so only NetServerUnavailable is reported and the count
         * starts over.
         */
        private void failed() {
        	connecting = false;
        	socket = null;
      		if (connectFails()) {
      			if (isInternetAvailable() && connectTryings == 1) {
      				checkServerStatus();
      			}
      			Native.NetConnectFailed(NativeManager.Instance);
      		}
        }
    }
	
	/**
	 * The reading thread is only flagged to stop. It leaves its loop at the next check, after its
	 * current sleep or read.
	 */
	public void disconnect() {
		Log.e("MOB", "Вынужденный разрыв связи");
		try {
			if (isConnected()) {
				socket.close();
				socket = null;
	        }
			
			if (connectionThread != null) {
				connectionThread.cancel();
			}
			
			connectionThread = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isConnected() {
		return socket != null && socket.isConnected();
	}

	private static void closeSocket() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
	}

	/**
	 * Bytes are dropped when no reading thread exists, such as before message 201 or after
	 * disconnect.
	 */
	public void sendNetworkPacket(byte[] buffer) {
		if (connectionThread != null) {
			connectionThread.write(buffer);
		}
	}
	
	/**
	 * Values go to the activity's private preferences, and commit writes them synchronously.
	 */
	public void storePassword(String key, String value) {
		SharedPreferences preferences = Utils.context.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Returns an empty string when there is no context, when the key is null or empty, or when
	 * nothing is stored for the key.
	 */
	public String getPassword(String key) {
		if (Utils.context == null) return "";
		if (key == null || key.length() <= 0) return "";
		SharedPreferences preferences = Utils.context.getPreferences(Context.MODE_PRIVATE);
		if (preferences == null) return "";
		String defaultValue = "";
		return preferences.getString(key, defaultValue);
	}
	
	/**
	 * Returns true while the failure count is 1 to 3, which tells callers to report a plain
	 * connect failure.
	 */
	public boolean connectFails() {		
		if (++connectTryings > 3) {
			connectTryings = 0;
			Log.e("MOB", "Не удалось подключиться к серверу");
			if (Backgammon.mGLView != null) {
  				Backgammon.mGLView.queueEvent(new Runnable() {
  					public void run() {
  						Native.NetServerUnavailable(NativeManager.Instance);
  					}
  				});
  			}
			return false;
		}		
		return true;
	}
	
	/**
	 * Only checks that some network is active, not that it can reach the server.
	 */
	public boolean isInternetAvailable() {
		ConnectivityManager manager = (ConnectivityManager) Utils.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null;
	}
	
	public boolean isTestRequestSuccess() {
		return testRequestSuccess;
	}
	
	public void checkServerStatus() {
		Log.i("MOB", "Проверяем доступ к публичному адресу...");
		// The result arrives in requestComplete or requestFailed, and its only effect is to set
		// testRequestSuccess.
		NetProcessor.Instance.sendUrlWithDelegate("http://game-assets.example/backgammon/settings/test.cfg", null, null, this);
	}
	
	@Override
	public void requestComplete(NetProcessor.NetRequest req) {
		Log.i("MOB", "Доступ к публичному адресу есть!");
		testRequestSuccess = true;
	}

	@Override
	public void requestFailed(NetProcessor.NetRequest req, int errorCode) {
		Log.e("MOB", "Доступа к публичному адресу нету!");
		testRequestSuccess = false;
	}
	
	public class ConnectionThread extends Thread {
	    private InputStream mInput;
		private OutputStream mOutput;
	     
	    private boolean mRunning = true;
	    private byte[] mBuffer = null;
	    private int mBufferOffset = 0;
	     
	    public ConnectionThread(Socket socket) {
	    	try {
	    		mInput = socket.getInputStream();
				mOutput = socket.getOutputStream();
			} catch (IOException e) {
				Log.e("MOB", "temp sockets not created", e);
			} 
	    }
	    
	    /**
	     * Each byte becomes two lowercase hex digits, zero-padded; for example, 0x0a gives "0a".
	     */
	    public String asHex (byte buf[]) {
	         StringBuffer strbuf = new StringBuffer (buf.length * 2);
	         for (int i = 0; i < buf.length; i++) {
	              if (((int) buf[i] & 0xff) < 0x10) strbuf.append("0");
	              strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
	         }
	         return strbuf.toString();
	    }
	 
	    public void run() {
	    	// Incoming bytes are appended to mBuffer, and packets are cut starting at
	    	// mBufferOffset. Bytes of a partial packet stay until more data arrives.
	    	byte[] temp = new byte[8192];
	    	
	    	while (mRunning) {
	    		try {
	    			// Polling with available() and a 10 ms sleep keeps the loop from blocking in
	    			// read, so it can notice mRunning going false.
	    			if (mInput.available() > 0) {
	    				int size = mInput.read(temp);
	    				if (mBuffer != null) {
			    			byte[] newBuffer = new byte[mBuffer.length + size];
			    			System.arraycopy(mBuffer, 0, newBuffer, 0, mBuffer.length);
			    			System.arraycopy(temp, 0, newBuffer, mBuffer.length, size);
			    			mBuffer = newBuffer;
		    			} else {
		    				mBuffer = new byte[size];
		    				System.arraycopy(temp, 0, mBuffer, 0, size);
		    			}
	    			
		    			// Eight bytes are needed to read the header. For example, bytes 4..7 of 10
		    			// 00 00 00 are reversed to 00000010 and parsed as 16.
		    			while (mBuffer != null && mBufferOffset + 8 <= mBuffer.length) {
			    			// packet length is stored little-endian in bytes 4..7 of the header
			    			byte[] bsize = new byte[4];
			    			bsize[0] = mBuffer[mBufferOffset+7];
			    			bsize[1] = mBuffer[mBufferOffset+6];
			    			bsize[2] = mBuffer[mBufferOffset+5];
			    			bsize[3] = mBuffer[mBufferOffset+4];
			    			int packSize = (int) Long.parseLong(asHex(bsize), 16);
			    			
			    			// Lengths at or above 0x80000000 become negative in the int cast and
			    			// are rejected here too.
			    			if (packSize < 8) {
			    				// a packet always carries its 8-byte header
			    				mBuffer = null;
			    				mBufferOffset = 0;
			    				mRunning = false;
			    				throw new IOException("invalid packet size: " + packSize);
			    			}
			    							    			
			    			if (packSize > mBuffer.length - mBufferOffset) {
			    				// not loaded
			    				break;
			    			}
			    			
			    			// The copy includes the header, so native code receives the whole
			    			// packet.
			    			byte[] buffer = new byte[packSize];
			    			System.arraycopy(mBuffer, mBufferOffset, buffer, 0, packSize);
			    						    			
			    			mBufferOffset += packSize;
			    			
			    			mHandler.obtainMessage(2, packSize, -1, buffer).sendToTarget();

			    			// reset buffer
			    			if (mBuffer.length == 0) {
			    				return;
			    			} else if (mBufferOffset == mBuffer.length){
			    				// Once every byte has been consumed, the buffer is dropped.
			    				// Otherwise the consumed bytes stay in front of mBufferOffset.
			    				mBuffer = null;
			    				mBufferOffset = 0;
			    			}
			    		}
	    			}
	    			
	    			Thread.sleep(10);
	    		} catch (Exception e) {
	    			Log.e("MOB", "disconnected", e);
	    			closeSocket();
	    			
	    			// The connection is gone: the loop ends instead of reporting it again each pass.
	    			mRunning = false;
	    			// Same counting as ConnectingThread.failed: only the first three consecutive
	    			// failures report NetConnectFailed.
	    			if (connectFails()) {
		    			if (Backgammon.mGLView != null) {
			            	Backgammon.mGLView.queueEvent(new Runnable() {
							    public void run() {
							    	Native.NetConnectFailed(NativeManager.Instance);
							    }
							});
			            }
	    			}
	    		}
	    	}
	    }
	    
	    
	    /**
	     * Runs on the caller's thread. A failed write closes the socket and counts toward
	     * connectFails.
	     */
	    public void write(byte[] buffer) {
	    	if (mOutput == null) return;
			
		    try {
		    	mOutput.write(buffer);
		    	mHandler.obtainMessage(3);
		    } catch (IOException e) {
		    	Log.e("MOB", "Exception during write", e);
		    	closeSocket();
		    	
		    	if (connectFails()) {
		    		if (Backgammon.mGLView != null) {
		    			Backgammon.mGLView.queueEvent(new Runnable() {
		    				public void run() {
		    					Native.NetConnectFailed(NativeManager.Instance);
		    				}
		    			});
		    		}
		    	}
		    }
	    }
	    
	    public void cancel() {
	        mRunning = false;
	        
	    }
	}  
}
