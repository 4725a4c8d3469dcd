/*
 * Reads the single stored user row from the local table and shows the name, email, user name and
 * creation time on separate lines. Continue opens Main and finishes, so Back does not return to
 * this screen.
 */
package cat.greensmartnet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cat.greensmartnet.library.DatabaseHandler;
import cat.greensmartnet.webservice.User;

import java.util.HashMap;

/** The stored user's details, and the way on into the app. */
public class Registered extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registered);

		// With an empty table the map is empty, each get returns null, and string concatenation
		// prints the text "null" in its place.
		HashMap<String, String> user = new DatabaseHandler(getApplicationContext()).getUserDetails();
		((TextView) findViewById(R.id.userDetails)).setText(user.get(User.KEY_FIRSTNAME) + " " + user.get(User.KEY_LASTNAME)
				+ "\n" + user.get(User.KEY_EMAIL) + "\n" + user.get(User.KEY_USERNAME) + "\n" + user.get(User.KEY_CREATED_AT));

		findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getApplicationContext(), Main.class));
				finish();
			}
		});
	}
}
