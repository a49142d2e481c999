/*
 * Runs the app's HTTP work through one queue, with at most one request in flight, using the
 * AsyncHttpClient library. The public enqueue methods build a NetRequest under lock, append it to
 * requests and call trySendRequest. trySendRequest moves the head into currentRequest, and
 * startRequest picks a connection helper by the type code. The response handlers report either
 * straight to a delegate or to native code through events queued on Backgammon.mGLView. On success
 * they end with closeRequest, which frees currentRequest and starts the next request; on failure
 * they call clearRequests, which drops every queued request.
 */
package com.kb.common;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NetProcessor {

	private static final String TAG = "NetProcessor";
	/**
	 * Shared instance; the constructor is package-private, so code outside the package reaches the
	 * queue only through this object.
	 */
	public static NetProcessor Instance = new NetProcessor();
	/**
	 * Last id handed out; starting at -1 gives the first request id 0. It is only incremented
	 * while lock is held.
	 */
	long LastId;
	/**
	 * Pending requests, oldest first; the enqueue methods and trySendRequest touch it only while
	 * holding lock.
	 */
	List<NetRequest> requests;
	Lock lock;
	/**
	 * The request in flight, or null when idle. Handlers read it to find whom to notify, and
	 * closeRequest sets it back to null.
	 */
	NetRequest currentRequest;
	
	/**
	 * One queued call: its URL, optional headers and body, how to report back, and the response
	 * once it succeeds.
	 */
	public class NetRequest {
		// identity
		long id;
		// request 
		public AsyncHttpClient connection;
		String request;
		Header[] postHeaders;
		byte[] postData;
		// request type
		// -1 -- sendUrl, sendUrlWithDelegate
		// -2 -- postUrl
		// -3 -- getFile
		// -4 -- postUrlWithDelegate;
		int type;
		String file;
		
		/**
		 * The three callback values are opaque handles handed back unchanged to Native calls; a
		 * progressCallback of 0 turns progress reports off.
		 */
		long finishCallback; // callback(postUrl, sendUrl,getFile)
		long errorCallback; // callback(postUrl, sendUrl,getFile)
		long progressCallback; // callback(getFile)
		INetProcessorDelegate delegate; // delegate(SendUrlWithDelegate, postUrlWithDelegate)
		
		/**
		 * Filled only by the byte handler on success; responseLength is 0 for an empty or missing
		 * body.
		 */
		byte[] responseData;
		int responseLength;
		boolean allowProxy;
		NetRequest() {
			responseData = null;
			responseLength = 0;
			connection = null;
			request = null;
			postHeaders = null;
			postData = null;
			type = 0;
			file = null;
			finishCallback = 0;
			errorCallback = 0;
			progressCallback = 0;
			delegate = null;
			allowProxy = false;
		}
	}
	
	/**
	 * Called on the handler's pool thread, not the GL thread. requestFailed gets the HTTP status,
	 * or 0 when the request could not be started.
	 */
	public interface INetProcessorDelegate {
		public void requestComplete(NetRequest req);		
		public void requestFailed(NetRequest req, int errorCode);
	}
	
	NetProcessor() {
		
		LastId = -1;
		
		requests = new ArrayList<NetRequest>();
		lock = new ReentrantLock();
		currentRequest = null;
	}
	
	/**
	 * Drops every pending request, then closes the current one, so closeRequest's trySendRequest
	 * finds nothing to start. Being synchronized on a reentrant monitor, it can be called from a
	 * thread already inside trySendRequest.
	 */
	public synchronized void clearRequests() {
		if (currentRequest != null) {
			AsyncHttpClient client = currentRequest.connection;
		}
		
		lock.lock();
		try {
			requests.clear();
			
		} finally {
			lock.unlock();
		}
		
		closeRequest();
	}
	
	private AsyncHttpClient getClient() {
		// A new client per request, with NoHttpResponseException fixing off, HTTP on port 80 and
		// HTTPS on port 443. Headers added to it therefore reach only that request.
		return new AsyncHttpClient(false, 80, 443);
	}
	
	private ResponseHandlerInterface getAsyncHandler() {
		// true makes the library call back on its pool thread rather than the main looper, which
		// is why native work is queued onto the GL thread.
		return new AsyncHttpResponseHandler(true) {
			public void onFailure(int statusCode, Header[] headers, byte[] responseData, Throwable error) {
				if (currentRequest == null)
					return;

				// Captured before clearRequests nulls currentRequest, so the queued runnable still
				// has it.
				final NetRequest request = currentRequest;
				
				if (currentRequest.delegate != null)
					currentRequest.delegate.requestFailed(request, statusCode);
				else if (Backgammon.mGLView != null) {
					Backgammon.mGLView.queueEvent(new Runnable() {
				    	public void run() {
				    		if (request != null) {
				    			Native.ReceiveError(NativeManager.Instance, request.request, request.errorCallback);
				    		}
				    	}
				    });
				}
				
				// Any failure, with or without a delegate, empties the whole queue, not just this
				// request.
				NetProcessor.this.clearRequests();
				
				
			}
			
			public void onProgress(long bytesWritten, long totalSize) {
				if (currentRequest == null)
					return;
				
				// Progress reaches native code only when a progress handle is set and the GL view
				// exists; otherwise it is dropped.
				if (currentRequest.progressCallback != 0) {
					final NetRequest request = currentRequest;
					if (Backgammon.mGLView != null) {
						Backgammon.mGLView.queueEvent(new Runnable() {
					    	public void run() {
					    		if (request != null)
					    			Native.ProgressData(NativeManager.Instance, request.progressCallback, (int)bytesWritten);
					    	}
					    });
					}
				}
			}
			
			public void onSuccess(int statusCode, Header[] headers, byte[] responseData) {
				if (currentRequest == null)
					return;
				
				currentRequest.responseData = responseData;
				// An answer without a body comes as null bytes.
				currentRequest.responseLength = responseData != null ? responseData.length : 0;
				
				if (currentRequest.delegate != null)
					currentRequest.delegate.requestComplete(currentRequest);
				else {
					// Without a delegate, an empty body produces no native callback at all,
					// neither data nor error; the request just closes.
					if (currentRequest.responseLength != 0) {
						if (Backgammon.mGLView != null) {
							// Copied into locals because closeRequest below nulls currentRequest
							// before the GL thread runs the event.
							final int byteLength = currentRequest.responseLength;
							final byte[] bytes = currentRequest.responseData;
							final String request = currentRequest.request;
							final long callback = currentRequest.finishCallback;
							Backgammon.mGLView.queueEvent(new Runnable() {
						    	public void run() {
						    		Native.ReceiveData(NativeManager.Instance, bytes, byteLength, request, callback);
						    	}
						    });
						}
					}
					
				}
				// Success frees the slot and starts the next queued request on this same pool
				// thread.
				NetProcessor.this.closeRequest();
			}
			
		};
	}
	
	/**
	 * Creates the target file up front; returns null if it cannot be created, which is then passed
	 * as the handler to client.get, whose IllegalArgumentException fails the request.
	 */
	FileAsyncHttpResponseHandler getFileAsyncHandler(String file) {
		final File f = new File(file);
		try {
			f.createNewFile();
		} catch (Throwable e) { return null; }
		
		// Writes to f, overwriting rather than appending, without renaming when the file exists,
		// and with callbacks on the pool thread.
		return new FileAsyncHttpResponseHandler(f, false, false, true) {
			public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
				
				if (currentRequest == null)
					return;
				
				try {
					// Removes the partly written file so a failed download leaves no partial file.
					file.delete();
				} catch (Throwable ex) {}
				
				// getFile never sets a delegate, so file failures go only to native code.
				final NetRequest request = currentRequest;
				if (Backgammon.mGLView != null) {
					Backgammon.mGLView.queueEvent(new Runnable() {
				    	public void run() {
				    		if (request != null) {
				    			Native.ReceiveError(NativeManager.Instance, request.request, request.errorCallback);
				    		}
				    	}
				    });
				}
				NetProcessor.this.clearRequests();
			}
			
			public void onProgress(long bytesWritten, long totalSize) {
				if (currentRequest == null)
					return;
				
				if (currentRequest.progressCallback != 0) {
					final NetRequest request = currentRequest;
					if (Backgammon.mGLView != null) {
						Backgammon.mGLView.queueEvent(new Runnable() {
					    	public void run() {
					    		if (request != null)
					    			Native.ProgressData(NativeManager.Instance, request.progressCallback, (int)bytesWritten);
					    	}
					    });
					}
				}
			}
			
			public void onSuccess(int statusCode, Header[] headers, File file) {
				if (currentRequest == null)
					return;
				
				// The data is in the file, so native code gets null bytes and length 0 as a
				// completion signal; an empty file yields no callback.
				if (file.length() != 0) {
					if (Backgammon.mGLView != null) {
						final String request = currentRequest.request;
						final long callback = currentRequest.finishCallback;
						Backgammon.mGLView.queueEvent(new Runnable() {
					    	public void run() {
					    		Native.ReceiveData(NativeManager.Instance, null, 0, request, callback);
					    	}
					    });
					}
				}
				
				NetProcessor.this.closeRequest();
			}
			
		};
	}
	
	AsyncHttpClient getConnectionForFileRequest(String url,String fileName) {
		AsyncHttpClient client = getClient();
		try {
			client.get(url, getFileAsyncHandler(fileName));
			
		}
		catch (IllegalArgumentException e) {
    		e.printStackTrace();
    		// null tells trySendRequest to fail this request.
    		return null;
    	}
		
    	return client;
	}
	
	AsyncHttpClient getConnectionForRequest(String url, Header[] headers) {
		AsyncHttpClient client = getClient();
		try {
			if(headers!=null){
				for(int i =0;i<headers.length;i++){
					// Added as client defaults; they go with this request only, because the client
					// is new.
					client.addHeader(headers[i].getName(), headers[i].getValue());
				}
			}
			client.get(Utils.context, url, getAsyncHandler());
		}
		catch (IllegalArgumentException e) {
    		e.printStackTrace();
    		return null;
    	}
		
    	return client;
	}
	
	AsyncHttpClient getConnectionForPostImageRequest(String url,byte[] postData) {
		AsyncHttpClient client = getClient();
		try {
			ByteArrayEntity entity = new ByteArrayEntity(postData);
			// The body is sent as given with content type image/jpg; no custom headers are passed
			// on this path.
			client.post(Utils.context, url, entity,"image/jpg",getAsyncHandler());
		}
		catch (IllegalArgumentException e) {
    		e.printStackTrace();
    		return null;
    	}
		
    	return client;
	}
	
	AsyncHttpClient getConnectionForPostRequest(String url, Header[] headers, byte[] postData) 
	{
	
		AsyncHttpClient client = getClient();
		try {
			ByteArrayEntity entity = new ByteArrayEntity(postData);
			// The body is sent as given under the content type multipart/form-data, with the
			// headers attached to this call only.
			client.post(Utils.context, url, headers, entity,"multipart/form-data",getAsyncHandler());
			
		}
		catch (IllegalArgumentException e) {
    		e.printStackTrace();
    		return null;
    	}
		
    	return client;
	}
	
	NetRequest createNetRequest(String url, int type) {
		NetRequest req = new NetRequest();
		// Pre-increment: with LastId at -1 the first id is 0 and the second is 1. Every caller
		// holds lock.
		req.id = ++LastId;
		req.request = url;
		req.type = type;
		
		return req;
	}
	
	/**
	 * Runs one request at a time: only when no request is in flight and the queue is non-empty,
	 * the head is removed and started. Synchronized with clearRequests, so two threads never
	 * start requests together nor empty the list between the check and the removal.
	 */
	synchronized void trySendRequest() {
		if (currentRequest == null && requests.size() > 0) {
			NetRequest req = null;
			lock.lock();
			try {
				req = requests.get(0);
				requests.remove(0);
				
			} finally {
				lock.unlock();
			}
			
			if (req != null) {
				// Set before the start, as the handler may answer on a pool thread before it returns.
				currentRequest = req;
				startRequest(req);
				// A connection helper returns null when the request could not be started (e.g. a
				// malformed URL or a target file that cannot be created): it fails as any other.
				if (req.connection == null)
					getAsyncHandler().sendFailureMessage(0, null, null, null);
			}
			
			// Reached with currentRequest null when req was null or its failure above closed it, in
			// which case the next queued request is tried.
			if (currentRequest == null && requests.size() > 0)
				trySendRequest();
			
		}
	}
	
	void startRequest(NetRequest req) {
		// Maps the type code to a connection helper. An unknown code leaves connection null, which
		// trySendRequest treats as a failure. Both sendUrl variants use -1; sendUrl leaves
		// postHeaders null.
		if (req.type == -1) { // sendUrl
			req.connection = getConnectionForRequest(req.request,req.postHeaders);
			
		} else if (req.type == -2) { // postUrl
			req.connection = getConnectionForPostImageRequest(req.request, req.postData);
		
			
			
		} else if (req.type == -3) { // getFile
			req.connection = getConnectionForFileRequest(req.request, req.file);
			
		} else if (req.type == -4) { // postUrlWithDelegate
			req.connection = getConnectionForPostRequest(req.request, req.postHeaders, req.postData);
		}
	}


	/**
	 * Each enqueue method follows one pattern: build and append under lock, then try to start. The
	 * request runs at once only if nothing else is in flight.
	 */
	public void getFile(String url, String fileName, long finishCallBack, long errorCallback, long progressCallback,boolean allowProxy) {
		lock.lock();
		try {
			NetRequest req = createNetRequest(url, -3);
			req.file = fileName;
			req.finishCallback = finishCallBack;
			req.errorCallback = errorCallback;
			req.progressCallback = progressCallback;
			req.allowProxy = allowProxy;
			
			requests.add(req);
			
		} finally {
			lock.unlock();
		}
		
		Log.e(TAG, "NetProcessor: get file - "+url+" count: "+requests.size());
		trySendRequest();
	}

	public void sendUrl(String url, long finishCallBack,
			long errorCallback, boolean allowProxy) {
		lock.lock();
		try {
			NetRequest req = createNetRequest(url, -1);
			req.finishCallback = finishCallBack;
			req.errorCallback = errorCallback;
			req.allowProxy = allowProxy;
			requests.add(req);
			
		} finally {
			lock.unlock();
		}
		
		Log.e(TAG, "NetProcessor: send url - "+url+" count: "+requests.size());
		trySendRequest();
		
		
	}
	
	/**
	 * Stores URL in the request's file field. No finish or error handle is set, so results reach
	 * only the delegate.
	 */
	public void sendUrlWithDelegate(String postUrl, Header[] headers,String URL, INetProcessorDelegate delegate) {
		lock.lock();
		try {
			NetRequest req = createNetRequest(postUrl, -1);
			req.postHeaders = headers;
			req.delegate = delegate;
			req.file = URL;
			requests.add(req);
			
		} finally {
			lock.unlock();
		}
		
		Log.e(TAG, "NetProcessor: send url - "+postUrl+" count: "+requests.size());
		trySendRequest();
	}
	
	/**
	 * Type -2 goes through getConnectionForPostImageRequest as image/jpg, and results go to the
	 * native handles.
	 */
	public void postUrl(String url, byte[] postData, long finishCallback,
			long errorCallback, boolean allowProxy) {
		lock.lock();
		try {
			
			NetRequest req = createNetRequest(url, -2);
			req.postData = postData;
			req.finishCallback = finishCallback;
			req.errorCallback = errorCallback;
			req.allowProxy = allowProxy;
			requests.add(req);
			
			
		} finally {
			lock.unlock();
		}
		
		Log.e(TAG, "NetProcessor: post url - "+url+" count: "+requests.size());
		trySendRequest();
		
	}
	
	/**
	 * Type -4 posts with headers as multipart/form-data. Like sendUrlWithDelegate, it keeps URL in
	 * file and reports only to the delegate.
	 */
	public void postUrlWithDelegate(String postUrl, Header[] headers, byte[] postData,String URL,
			INetProcessorDelegate delegate) {
		lock.lock();
		try {
			NetRequest req = createNetRequest(postUrl, -4);
			req.postHeaders = headers;
			req.postData = postData;
			req.delegate = delegate;
			req.file = URL;
			requests.add(req);
			
		} finally {
			lock.unlock();
		}
		
		Log.e(TAG, "NetProcessor: post url - "+postUrl+" count: "+requests.size());
		trySendRequest();
		
	}
	
	/**
	 * Frees the single slot and starts the next pending request. It is reached from each success
	 * handler, and from failures through clearRequests.
	 */
	void closeRequest() {
		if (currentRequest != null) {
			currentRequest = null;
		}
		
		trySendRequest();
	}
}
