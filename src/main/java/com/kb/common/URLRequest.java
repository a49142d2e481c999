/*
 * Downloads a path under a fixed base URL on a background thread and reports progress, success or
 * failure to abstract callbacks on the main thread. With one parameter the body is buffered in
 * memory and returned as a ByteArrayBuffer. With a second, string parameter the body is written to
 * that file path and the byte count is returned. Any exception is caught, kept, and passed to
 * onError instead of onComplete.
 */
package com.kb.common;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public abstract class URLRequest extends AsyncTask<Object, Integer, Object>
{
	private static final String CONNECTION_URL = "http://content.example/Go";
	private Exception occuredException;

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			final URL url = new URL(CONNECTION_URL + "/" + params[0]);
			URLConnection ucon = url.openConnection();
			// Is -1 when the server sends no length, and is passed on unchanged as the progress
			// total.
			int total = ucon.getContentLength();
					
			
			InputStream is = ucon.getInputStream();

			
			if(params.length == 1)
			{
				BufferedInputStream bis = new BufferedInputStream(is);
				
				ByteArrayBuffer baf = new ByteArrayBuffer(1024);
				byte[] data = new byte[1024];
				int current = 0;

				int count = 0;
				try 
				{
					while ((count = bis.read(data)) != -1)
					{
						baf.append(data, 0, count);
						current += count;
										
						publishProgress(current, total);
					}
				}
				finally
				{
					bis.close();
				}
				
				if(isCancelled())
				{			
					return null;
				}
				
				return baf;
			}
			
			byte data[] = new byte[32768];
			int count = 0;
			int current = 0;
			int last = 0;
			try
			{
				OutputStream fos = new FileOutputStream((String)params[1]);
				try
				{
					while ((count = is.read(data)) != -1)
					{
						fos.write(data, 0, count);
						current += count;
						// report progress once per 256 KB
						if((current / (1024 * 256)) > (last / (1024 * 256)))
						{
							last = current;
							publishProgress(current, total);
						}
					}
					fos.flush();
				}
				finally
				{
					fos.close();
				}
			}
			finally
			{
				is.close();
			}

		    if(isCancelled())
			{			
				return null;
			}
		    
			return current;			
		}
		catch(Exception ex)
		{
			occuredException = ex;
		}
		return null;
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		// report an exception caught in the background, otherwise the result
		if (occuredException != null)
			onError(occuredException);
		else
			onComplete(result);
	}
	
	@Override
	protected final void onProgressUpdate(Integer... values)
	{
		// values[0] is the bytes read so far and values[1] the content length, in the order
		// publishProgress sends them.
		onProgress(values[0], values[1]);
	}
	
	protected abstract void onProgress(int progress, int total);

	protected abstract void onComplete(Object result);

	protected abstract void onError(Exception ex);
}
