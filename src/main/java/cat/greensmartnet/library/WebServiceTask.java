/*
 * Subclasses put the network call in call and the screen's reaction in done. AsyncTask runs call
 * on a background thread and hands its result to done on the main thread. Because every exception
 * becomes null, done always runs. accepted treats null as a refusal, and showError treats it as no
 * connection.
 */
package cat.greensmartnet.library;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import cat.greensmartnet.R;
import cat.greensmartnet.webservice.User;

import org.json.JSONObject;

/**
 * Runs a screen's web service call off the main thread and hands its answer back on the main
 * thread: null when the server could not be reached or did not answer in JSON.
 */
public abstract class WebServiceTask extends AsyncTask<Void, Void, JSONObject> {

	/** In the background: the call, and what must be stored before the screen moves on. */
	protected abstract JSONObject call() throws Exception;

	/** On the main thread, with the answer. */
	protected abstract void done(JSONObject json);

	@Override
	protected JSONObject doInBackground(Void... params) {
		try {
			return call();
		} catch (Exception e) {
			// A network failure, a JSON parse error and a storage failure inside call all end up
			// here and look the same to done.
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		done(json);
	}

	/** Whether the web service accepted the request. */
	public static boolean accepted(JSONObject json) {
		// success must be exactly 1; a missing, zero or non-numeric value counts as refused.
		return json != null && json.optInt(User.KEY_SUCCESS) == 1;
	}

	/** Tells why a request failed: the server's message, or that it could not be reached. */
	public static void showError(Context context, JSONObject json) {
		// optString returns an empty string when error_msg is absent, so a refusal without a
		// message shows an empty toast.
		String message = json == null ? context.getString(R.string.no_connection) : json.optString("error_msg");
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
