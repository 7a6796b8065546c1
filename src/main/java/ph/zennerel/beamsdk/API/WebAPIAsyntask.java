/*
 * Runs a WebAPI request on a background thread and reports its start and finish to a listener,
 * tagging each callback with the API mode as the action ID. onPreExecute and onPostExecute run on
 * the UI thread, before and after doInBackground.
 */
package ph.zennerel.beamsdk.API;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.client.methods.HttpUriRequest;

public class WebAPIAsyntask extends AsyncTask<Void, Integer, String> {
	private AsynctaskListener asyncTaskListener;
	private HttpUriRequest httpRequest;
	private int apiMode;
	private String[] additionalParams;
	private Context context;
	
	
	public interface AsynctaskListener {
        public void onAsynctaskStarted(int actionID);
        public void onAsynctaskFinished(String result, int actionID);
        public void onAsynctaskCancelled(int actionID);
    }

	public WebAPIAsyntask (int apiMode, Context context, AsynctaskListener callback, HttpUriRequest httpRequest, String... additionalParams) {
		this.apiMode = apiMode;
		this.context = context;
		this.asyncTaskListener = callback;
		this.httpRequest = httpRequest;
		this.additionalParams = additionalParams;
	}

	@Override
	protected void onPreExecute() {
		asyncTaskListener.onAsynctaskStarted(apiMode);
	}

	@Override
	protected void onPostExecute(String result) {
		asyncTaskListener.onAsynctaskFinished(result, apiMode);
	}
	
	/**
	 * Cancellation is silent: onAsynctaskCancelled is not called, and AsyncTask skips
	 * onPostExecute for a cancelled task.
	 */
	@Override
    protected void onCancelled (String result) {
    }

	@Override
	protected String doInBackground(Void... params) {
		// Menu mode needs at least one extra parameter; an empty array throws here.
		if (apiMode == WebAPI.API_MODE_MENU) {
			return WebAPI.doAPIRequest(context, httpRequest, apiMode, additionalParams[0]);
		} else {
			return WebAPI.doAPIRequest(context, httpRequest, apiMode);
		}
	}
}
