/*
 * Takes one email and refuses an empty field with a toast before any call. Otherwise the web
 * service is asked in the background to reset that account's password. On acceptance the screen
 * confirms using the typed email and closes; otherwise it shows the server's message or the
 * no-connection text. Nothing is stored locally.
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

/** The web service gives the account of an email a new password and mails it. */
public class PasswordReset extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_reset);

		findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String email = ((EditText) findViewById(R.id.resetEmail)).getText().toString();
				if (email.isEmpty()) {
					Toast.makeText(getApplicationContext(), R.string.fill_fields, Toast.LENGTH_LONG).show();
					return;
				}
				new WebServiceTask() {
					@Override
					protected JSONObject call() throws Exception {
						// The email is captured as final, so the confirmation toast names the same
						// address that was sent.
						return new JSONObject(new SC_WebService("www.greensmartnet.cat", null).ResetPassword(email, false));
					}

					@Override
					protected void done(JSONObject json) {
						if (accepted(json)) {
							Toast.makeText(getApplicationContext(), "A new password has been sent to " + email, Toast.LENGTH_LONG).show();
							finish();
						} else
							showError(PasswordReset.this, json);
					}
				}.execute();
			}
		});
	}
}
