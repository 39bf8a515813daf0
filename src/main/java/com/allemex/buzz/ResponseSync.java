package com.allemex.buzz;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Gets the campaigns at a URL in the background and hands the body (null when it fails) to the handler. */
public class ResponseSync extends AsyncTask<String, Void, String>
{
	private ResponseHandler handler;

	public ResponseSync(ResponseHandler handler, Context context)
	{
		this.handler = handler;
	}

	@Override
	protected String doInBackground(String... urls)
	{
		try (InputStream is = new URL(urls[0]).openStream())
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read gives -1 at the end of the stream; with a 4096-byte buffer it never gives 0.
			for (int n; (n = is.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			return body.toString("UTF-8");
		} catch (IOException e)
		{
			Log.e("ResponseSync", "campaign sync failed: " + e);
			// The handler gets null for any I/O failure, an unreachable host included.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String response)
	{
		// Runs on the main thread once doInBackground has returned.
		handler.responseHandle(response);
	}
}
