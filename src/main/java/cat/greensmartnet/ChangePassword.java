/*
 * Reads the new password and refuses an empty one with a toast before any network call. Otherwise
 * it asks the web service in the background to change the password, signing in with the email and
 * old password held in AppSettings. Only an accepted answer replaces the stored password and
 * closes the screen. A refusal or an unreachable server leaves the settings unchanged and shows
 * why.
 */
package cat.greensmartnet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cat.greensmartnet.library.WebServiceTask;
import cat.greensmartnet.webservice.SC_WebService;

import org.json.JSONObject;

/** A new password for the signed-in user, on the web service and in the settings. */
public class ChangePassword extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);

		findViewById(R.id.btnChangePassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The value is read once per click and captured as final, so the background call
				// and done both see the same password even if the field is edited meanwhile.
				final String newpassword = ((EditText) findViewById(R.id.newPassword)).getText().toString();
				if (newpassword.isEmpty()) {
					Toast.makeText(getApplicationContext(), R.string.fill_fields, Toast.LENGTH_LONG).show();
					return;
				}
				new WebServiceTask() {
					@Override
					protected JSONObject call() throws Exception {
						SC_WebService ws = new SC_WebService("www.greensmartnet.cat", null);
						// The old password comes from the settings rather than from the user, so
						// this call only succeeds while the stored credentials still match the
						// server's.
						return new JSONObject(ws.ChangePassword(AppSettings.get_user_email(ChangePassword.this),
								AppSettings.get_user_password(ChangePassword.this), newpassword, false));
					}

					@Override
					protected void done(JSONObject json) {
						if (accepted(json)) {
							// Storing only after acceptance keeps the settings from holding a
							// password the server never took.
							AppSettings.set_user_password(newpassword, ChangePassword.this);
							Toast.makeText(getApplicationContext(), "Password changed", Toast.LENGTH_LONG).show();
							finish();
						} else
							showError(ChangePassword.this, json);
					}
				}.execute();
			}
		});
	}
}
