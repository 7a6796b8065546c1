/*
 * Runs one prebuilt HTTP request through HypeAPI.doAPIRequest on a background thread. It notifies
 * an AsynctaskListener before and after the request, passing the apiMode with each callback so one
 * listener can serve several calls.
 */
package com.zennerel.hypesdk.api;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.client.methods.HttpUriRequest;

public class HypeAPIAsyntask extends AsyncTask<Void, Integer, String>{


	/**
	 * Interface for AsyncTask Calls
	 */

	public interface AsynctaskListener {
		
		public void onAsynctaskStarted(int apiMode);
		public void onAsynctaskFinished(String result, int apiMode);
		public void onAsynctaskCancelled(int apiMode);

	}


	/**
	 * Echoed in each listener callback and passed to doAPIRequest, where API_MODE_SYNC selects
	 * inflation.
	 */
	private int apiMode;
	private AsynctaskListener asyncTaskListener = null;
	private HttpUriRequest httpRequest;
	private Context context;


	public HypeAPIAsyntask(int apiMode, Context context, AsynctaskListener l, HttpUriRequest httpRequest, String... params) {
		super();
		this.apiMode = apiMode;
		this.context = context;
		this.asyncTaskListener = l;
		this.httpRequest = httpRequest;

	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the request starts; the listener is called without a null
		// check, so l must not be null.
		asyncTaskListener.onAsynctaskStarted(apiMode);
	}

	@Override
	protected void onPostExecute(String result) {
		asyncTaskListener.onAsynctaskFinished(result, apiMode);


	}

	@Override
	protected void onCancelled(String result) {
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			
			return HypeAPI.doAPIRequest(context, httpRequest, apiMode);
			
		} catch (Exception e) {
			e.printStackTrace();
			// A null result reaches onAsynctaskFinished only if the call throws; doAPIRequest
			// reports its own failures as "Error : " strings.
			return null;
		}
	}

	
}
