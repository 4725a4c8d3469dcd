/*
 * Reads the five FIELDS in order and stops at the first empty one. The background call registers
 * with these values, then stores the user and downloads data exactly as Login does, using the
 * email and password. Only then does done open Registered. A refusal leaves the screen open with
 * the server's message.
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

/** A new account on the web service; the user is then signed in and sees Registered. */
public class Register extends Activity {

	/**
	 * The order is load-bearing: v[0] to v[4] are passed by position as first name, last name,
	 * email, user name and password. Reordering this array changes which value reaches which
	 * argument.
	 */
	private static final int[] FIELDS = { R.id.registerFname, R.id.registerLname, R.id.registerEmail,
			R.id.registerUname, R.id.registerPassword };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String[] v = new String[FIELDS.length];
				for (int i = 0; i < FIELDS.length; i++) {
					v[i] = ((EditText) findViewById(FIELDS[i])).getText().toString();
					// Returning at the first blank field shows a single toast however many fields
					// are empty.
					if (v[i].isEmpty()) {
						Toast.makeText(getApplicationContext(), R.string.fill_fields, Toast.LENGTH_LONG).show();
						return;
					}
				}
				new WebServiceTask() {
					@Override
					protected JSONObject call() throws Exception {
						SC_WebService ws = new SC_WebService("www.greensmartnet.cat", null);
						JSONObject json = new JSONObject(ws.Register(v[0], v[1], v[2], v[3], v[4], false));
						// The email v[2] and password v[4] become the stored credentials.
						// storeUser checks success itself, so a refused registration stores
						// nothing.
						if (new UserFunctions().storeUser(getApplicationContext(), v[2], v[4], json))
							AppSettings.DownloadData(v[2], v[4], Register.this);
						return json;
					}

					@Override
					protected void done(JSONObject json) {
						if (accepted(json)) {
							startActivity(new Intent(getApplicationContext(), Registered.class));
							finish();
						} else
							showError(Register.this, json);
					}
				}.execute();
			}
		});
	}
}
