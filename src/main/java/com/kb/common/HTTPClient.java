/*
 * Runs HTTP GET, POST and file-download requests through the loopj AsyncHttpClient. Each result
 * goes either to a Java HTTPResponseDelegate callback or, through Runnables handed to
 * Backgammon.execute, to native code keyed by the request's queryObj. The singleton builds a
 * request, makes itself the request's delegate, adds it to the shared requests list and calls
 * run(), all under one lock. The async handlers report back through requestCompleted,
 * requestFailed and requestProgress, and then requestDisposed takes the request off the list. A
 * queryObj of 0 means nothing is left to deliver natively, so aborting a request or delivering its
 * result natively zeroes it.
 */
package com.kb.common;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HTTPClient implements HTTPRequestDelegate, HTTPResponseDelegate {

	/**
	 * Holds what one request needs from start to end: its target and payload, the queryObj naming
	 * the native receiver, the two delegates and the response bytes filled in on success.
	 */
	abstract public static class BaseRequest {
		/**
		 * Each run() creates its own client through getClient, so cancelling through it touches
		 * only this request.
		 */
		protected AsyncHttpClient connection = null;

		String url = null;
		Header[] postHeaders = null;
		byte[] postData = null;
		String file = null;

		/**
		 * Nonzero only for requests whose result goes to native code; getPolicy and postJava leave
		 * it 0 and use callback instead.
		 */
		long queryObj = 0;

		/**
		 * Set to the HTTPClient by every factory method, which is then told of completion,
		 * failure, progress and disposal.
		 */
		HTTPRequestDelegate delegate = null;
		/**
		 * When set, completion and failure go to it instead of to native code.
		 */
		HTTPResponseDelegate callback = null;

		byte[] responseData = null;
		int responseLength = 0;
		boolean allowProxy = false;

		BaseRequest() {
		}
		
		public abstract void run();
		
		public void cancel() {
			if (connection != null) {
				connection.cancelAllRequests(true);
			}
		}
		
		protected AsyncHttpClient getClient() {
			return new AsyncHttpClient();
		}

		/** A request that could not be started fails as one without an answer does. */
		void startFailed() {
			if (delegate != null) {
				delegate.requestFailed(this, 0);
				delegate.requestDisposed(this);
			}
		}
	}
	
	private static class GetRequest extends BaseRequest {
		
		@Override
		public void run() {
			// A fresh client per run, so the headers added below apply only to this request.
			connection = getClient();

			try {
				if (postHeaders != null) {
					for (Header header: postHeaders) {
						connection.addHeader(header.getName(), header.getValue());
					}
				}
				
				// Any exception thrown while starting is turned into a failure report through
				// startFailed, so the request still leaves the list.
				connection.get(Utils.context, url, getAsyncHandler());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				startFailed();
			} catch (Exception e) {
				Log.e(TAG, "Ignored " + e.getLocalizedMessage());
				startFailed();
			}
		}
		
		/**
		 * Shared with PostRequest; the callbacks report GetRequest.this, which is the PostRequest
		 * instance when run from there.
		 */
		protected ResponseHandlerInterface getAsyncHandler() {
			return new AsyncHttpResponseHandler(true) {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
					// Stored before requestCompleted, whose posted Runnable reads responseData and
					// responseLength later.
					responseData = bytes;
					// An answer without a body comes as null bytes.
					responseLength = bytes != null ? bytes.length : 0;
					if (delegate != null) {
						// Completion is reported before disposal, so the request is still in the
						// list while its result is handed on.
						delegate.requestCompleted(GetRequest.this);
						delegate.requestDisposed(GetRequest.this);
					}
				}

				@Override
				public void onProgress(long totalReaded, long totalSize) {
					if (delegate != null) {
						delegate.requestProgress(GetRequest.this, totalReaded, totalSize);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
					Log.w(TAG, "Connection failed!. Error - " + throwable.getLocalizedMessage());
					if (delegate != null) {
						// statusCode becomes the error, which a callback receives as the error
						// argument of responseAccepted.
						delegate.requestFailed(GetRequest.this, statusCode);
						delegate.requestDisposed(GetRequest.this);
					}
				}

			};
		}
	}

	/**
	 * Downloads url into file by way of a temp file beside it. It never fills responseData, so on
	 * success native code gets a null array of length 0 and learns only that the file is in place.
	 */
	static class DownloadRequest extends BaseRequest {
		private DownloadRequest() {
		}

		@Override
		public void run() {
			connection = getClient();

			try {
				mHandler = getFileAsyncHandler();
				mHandle = connection.get(url, mHandler);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				startFailed();
			}
		}

		@Override
		public void cancel() {
			// Cancels both the whole client and the handle of the single request it started.
			super.cancel();
			if (mHandle != null) {
				mHandle.cancel(true);
			}
		}

		RequestHandle mHandle;
		FileAsyncHttpResponseHandler mHandler;
		/**
		 * Last whole percentage reported, so progress is forwarded only when it changes.
		 */
		int mProgress = 0;

		/**
		 * Prefixes the last path segment: "/data/cache/a.png" splits into "", "data", "cache",
		 * "a.png" and joins back as "/data/cache/temp_a.png"; a bare "a.png" becomes "temp_a.png".
		 */
		private String getTempPath() {
			String fileName[] = file.split("/");
			fileName[fileName.length - 1] = "temp_" + fileName[fileName.length - 1];
			return TextUtils.join("/", fileName);
		}

		FileAsyncHttpResponseHandler getFileAsyncHandler() {
			// Download into a temp file; it is renamed to the target file on success.
			File fileToDownload = new File(getTempPath());
			boolean created = false;

			try {
				// An existing temp file counts as created and is reused as the download target.
				created = fileToDownload.exists() || fileToDownload.createNewFile();
			} catch (Throwable throwble) {
				Log.e(TAG, "Exception occurs during creating file handler. " + throwble.getLocalizedMessage());
			}

			if (!created) {
				// The error is posted only when Backgammon is allocated; otherwise nothing reaches
				// native code.
				if (Backgammon.isAllocated()) {
					Backgammon.getInstance().execute(new Runnable() {
						@Override
						public void run() {
							// The request then leaves the list through startFailed, whose error is
							// not sent again.
							Native.ReceiveError(NativeManager.Instance, queryObj);
							queryObj = 0;
						}
					});
				}
				return null;
			}

			// Download file.
			return new FileAsyncHttpResponseHandler(fileToDownload, false, false, true) {
				@Override
				public void onProgress(long totalReaded, long totalSize) {
					// Example: 250 of 1000 bytes gives 25. With a total size of 0 the division
					// yields infinity or NaN, which the cast turns into Integer.MAX_VALUE or 0.
					int newProgress = (int) (((double) totalReaded) / totalSize * 100);
					if((mProgress != newProgress)) {
						mProgress = newProgress;
						if(delegate != null) {
							delegate.requestProgress(DownloadRequest.this, totalReaded, totalSize);
						}
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, File file) {
					// The handler's file is the temp file; DownloadRequest.this.file is the final
					// path it is moved to.
					File newFile = new File(DownloadRequest.this.file);
					boolean rename = false;
					try {
						// renameTo reports most failures by returning false rather than throwing;
						// both cases leave rename false.
						rename = file.renameTo(newFile);
						if (!rename) {
							Log.w(TAG, "Cannot rename file " + DownloadRequest.this.file);
						}
					}
					catch (Throwable throwble) {
						Log.e(TAG, "Exception occurs during downloading file. " + throwble.getLocalizedMessage());
					}

					if (delegate != null) {
						// On a failed rename the native error is posted directly, unless the
						// request was aborted, and the temp file is removed.
						if (rename) {
							delegate.requestCompleted(DownloadRequest.this);
							delegate.requestDisposed(DownloadRequest.this);
						} else {
							file.delete();
							Backgammon.getInstance().execute(new Runnable(){
								@Override
								public void run() {
									if (queryObj != 0)
										Native.ReceiveError(NativeManager.Instance, queryObj);
								}
							});
							delegate.requestDisposed(DownloadRequest.this);
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
					try {
						// Removes the partial download so it is not left under the temp name;
						// errors while deleting are ignored.
						file.delete();
					} catch (Throwable th) {

					}

					if (delegate != null) {
						delegate.requestFailed(DownloadRequest.this, statusCode);
						delegate.requestDisposed(DownloadRequest.this);
					}
				}
			};

		}
	}
	
	/**
	 * Sends postData as the body and reuses GetRequest's response handler, so success, failure and
	 * progress are reported the same way.
	 */
	private static class PostRequest extends GetRequest {
		private PostRequest() {
			super();
		}

		@Override
		public void run() {
			connection = getClient();
			
			try {
				// With headers the body goes out as multipart/form-data along with those headers,
				// without them as image/jpg. post() never sets headers, so it always sends
				// image/jpg, while postJava's content type depends on its headers argument.
				ByteArrayEntity entity = new ByteArrayEntity(postData);
				if (postHeaders != null) {
					connection.post(Utils.context, url, postHeaders, entity, "multipart/form-data", getAsyncHandler());
				} else {
					connection.post(Utils.context, url, entity, "image/jpg", getAsyncHandler());
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				startFailed();
			}
		}
	}

	private static final String DEFAULT_PROXY_HOST =  "203.0.113.10";
	private static final String DEFAULT_PROXY_PORT = "32167";
	
	private static final String TAG = "HTTPClient";

	/**
	 * Requests started and not yet disposed or aborted; adds, removals and clearing happen under
	 * lock.
	 */
	List<BaseRequest> requests = new ArrayList<>();
	/**
	 * Must be reentrant: startFailed calls requestDisposed, which locks again, from inside run()
	 * while a factory method already holds the lock on the same thread.
	 */
	Lock lock = new ReentrantLock();
	private static HTTPClient _instance = null;
	boolean hostTested = false;
	boolean useProxy;

	HTTPClient() {
		useProxy = NativeManager.Instance.isProxyUsed();
	}

	public static void disposeInstance() {
		if (_instance != null) {
			_instance.Dispose();
			_instance = null;
		}
	}

	/**
	 * Created on first call; after disposeInstance clears the requests and drops it, the next call
	 * builds a new one and reads isProxyUsed again.
	 */
	public static HTTPClient getInstance() {
		if (_instance == null) {
			_instance = new HTTPClient();
		}

		return _instance;
	}

	public void Dispose() {
		clearRequests();
	}

	/**
	 * Cancels and removes the first request with this queryObj. Zeroing queryObj makes any
	 * Runnable posted earlier, and run after this point, skip its native call. The loop breaks
	 * right after remove, so the for-each iterator never steps over the changed list.
	 */
	public void abortByQuery(long queryObj) {
		lock.lock();
		try {
			for (BaseRequest request : requests) {
				if (request.queryObj == queryObj) {
					Log.i(TAG, "request is aborted. Url: " + request.url );
					request.cancel();
					request.queryObj = 0;
					requests.remove(request);
					break;
				}
			}
		} finally {
			lock.unlock();	
		}
	}

	/**
	 * Unlike abortByQuery, it leaves queryObj set, so a Runnable already posted for a request can
	 * still reach native code.
	 */
	public void clearRequests() {
		lock.lock();
		
		try {
			for (BaseRequest request: requests) {
				request.cancel();
			}
			requests.clear();
		} finally {
			lock.unlock();
		}
		
	}

	/**
	 * run() is called while the lock is held, so the request is already in the list before any
	 * handler can report it disposed.
	 */
	public void download(String url, String file, long queryObj, boolean allowProxy) {
		lock.lock();
		
		try {
			DownloadRequest request = new DownloadRequest();
			request.delegate = this;
			request.url = url;
			request.file = file;
			request.queryObj = queryObj;
			request.allowProxy = allowProxy;
			requests.add(request);
			request.run();
		} finally {
			lock.unlock();
		}
		Log.i(TAG, "HTTPClient: download url - " + url + " count: " + requests.size());
	}

	/**
	 * The result goes to native code under queryObj, and no headers are sent.
	 */
	public void get(String url, long queryObj, boolean allowProxy) {
		lock.lock();
		
		try {
			GetRequest request = new GetRequest();
			request.delegate = this;
			request.url = url;
			request.queryObj = queryObj;
			request.allowProxy = allowProxy;
			requests.add(request);
			request.run();
		} finally {
			lock.unlock();
		}
		Log.i(TAG, "HTTPClient: get url - " + url + " count: " + requests.size());
	}

	public void post(String url, byte[] postData, long queryObj, boolean allowProxy) {
		lock.lock();
		
		try {
			PostRequest request = new PostRequest();
			request.delegate = this;
			request.url = url;
			request.postData = postData;
			request.queryObj = queryObj;
			request.allowProxy = allowProxy;
			
			requests.add(request);
			request.run();
		} finally {
			lock.unlock();
		}
		
		Log.i(TAG, "HTTPClient: post url - " + url + " count: " + requests.size());
	}	

	/**
	 * Sends the given headers with a GET and reports to callback; queryObj stays 0, so progress
	 * updates are dropped.
	 */
	public void getPolicy(String url, Header[] headers, String file, HTTPResponseDelegate callback, boolean allowProxy) {
		lock.lock();
		
		try {
			GetRequest request = new GetRequest();
			request.delegate = this;
			request.callback = callback;
			
			request.url = url;
			request.postHeaders = headers;
			request.file = file;
			request.allowProxy = allowProxy;
			requests.add(request);
			request.run();
		} finally {
			lock.unlock();
		}
		Log.i(TAG, "HTTPClient: get policy url - " + url + " count: " + requests.size());
	}

	/**
	 * Like getPolicy but a POST; no queryObj is set, so only callback hears the outcome.
	 */
	public void postJava(String url, Header[] postHeaders, byte[] data, String file, HTTPResponseDelegate callback) {
		lock.lock();
		
		try {
			PostRequest request = new PostRequest();
			request.callback = callback;
			
			request.url = url;
			request.postHeaders = postHeaders;
			request.postData = data;
			request.delegate = this;
			request.file = file;
			requests.add(request);
			request.run();
		} finally {
			lock.unlock();
		}
		Log.i(TAG, "HTTPClient: post java url - " + url + " count: " + requests.size());
	}

	@Override
	public void responseAccepted(BaseRequest request, int error) {
	
	}

	/**
	 * A callback gets error 0 at once, in the calling thread. Otherwise the data goes to native
	 * code through a Runnable that checks and then zeroes queryObj, so an aborted or already
	 * answered query gets nothing. If Backgammon is not allocated, the result is dropped.
	 */
	@Override
	public void requestCompleted(final BaseRequest request) {
		if (request.callback != null) {
			request.callback.responseAccepted(request, 0);
		} else  if (Backgammon.isAllocated()) {
			Backgammon.getInstance().execute(new Runnable(){
				@Override
				public void run() {
					if (request.queryObj != 0) {
						Native.ReceiveData(NativeManager.Instance, request.responseData, request.responseLength, request.queryObj);
						request.queryObj = 0;
					}
				}
			});
		}
	}

	@Override
	public void requestFailed(final BaseRequest request, final int error) {
		if (request.callback != null) {
			request.callback.responseAccepted(request, error);
		} else if (Backgammon.isAllocated()) {
			Backgammon.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					if (request.queryObj != 0) {
						Native.ReceiveError(NativeManager.Instance, request.queryObj);
						request.queryObj = 0;
					}
				}
			});
		}
	}

	@Override
	public void requestProgress(final BaseRequest request, final long totalReaded, final long totalSize) {
		if (Backgammon.isAllocated()) {
			Backgammon.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					if (request.queryObj != 0) {
						Native.ProgressData(NativeManager.Instance, request.queryObj, (int)totalReaded, (int)totalSize);
					}
				}
			});
		}
	}

	@Override
	public void requestDisposed(BaseRequest request) {
		if (request != null) {
			lock.lock();
			try {
				requests.remove(request);
			} finally {
				lock.unlock();
			}
		}
	}
}
