/*
 * Checks that both fields are filled, then asks the web service in the background whether they
 * belong to an account. Inside that same background call, storeUser keeps the credentials and the
 * user's row, and DownloadData fetches the user's data. Both therefore finish before done switches
 * to Main on the main thread. A refusal or a lost connection shows the error and leaves the screen
 * open. Two link buttons open Register and PasswordReset without finishing Login.
 */
package cat.greensmartnet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cat.greensmartnet.library.UserFunctions;
import cat.greensmartnet.library.WebServiceTask;
import cat.greensmartnet.webservice.SC_WebService;

import org.json.JSONObject;

public class Login extends Activity {

	/**
	 * Kept as fields because the click listener reads them again on every press.
	 */
	private EditText inputEmail;
	private EditText inputPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		inputEmail = (EditText) findViewById(R.id.loginEmail);
		inputPassword = (EditText) findViewById(R.id.loginPassword);

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String email = inputEmail.getText().toString();
				final String password = inputPassword.getText().toString();
				if (email.isEmpty() || password.isEmpty()) {
					Toast.makeText(getApplicationContext(), R.string.fill_fields, Toast.LENGTH_LONG).show();
					return;
				}
				new WebServiceTask() {
					@Override
					protected JSONObject call() throws Exception {
						SC_WebService ws = new SC_WebService("www.greensmartnet.cat", null);
						JSONObject json = new JSONObject(ws.CheckUser(email, password, false));
						// storeUser returns false on a refusal, so DownloadData is skipped. An
						// exception from either call escapes call(), and WebServiceTask turns it
						// into a null answer that is shown as no connection.
						if (new UserFunctions().storeUser(getApplicationContext(), email, password, json))
							AppSettings.DownloadData(email, password, Login.this);
						return json;
					}

					@Override
					protected void done(JSONObject json) {
						if (accepted(json)) {
							// Finishing after starting Main removes Login from the back stack, so
							// Back from Main does not return here.
							startActivity(new Intent(getApplicationContext(), Main.class));
							finish();
						} else
							showError(Login.this, json);
					}
				}.execute();
			}
		});

		// A first-time user's way to an account
		findViewById(R.id.btnLinkToRegisterScreen).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Login is left open, so Back from Register or PasswordReset comes back to it.
				startActivity(new Intent(getApplicationContext(), Register.class));
			}
		});
		findViewById(R.id.btnLinkToPasswordReset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getApplicationContext(), PasswordReset.class));
			}
		});
	}
}
