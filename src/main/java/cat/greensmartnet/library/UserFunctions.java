/*
 * Keeps or forgets the signed-in user. On a success answer, storeUser saves the credentials in
 * AppSettings and replaces the local table's contents with the answer's user object, clearing the
 * table through logoutUser first. logoutUser is also the plain sign-out path.
 */
package cat.greensmartnet.library;

import android.content.Context;

import cat.greensmartnet.AppSettings;
import cat.greensmartnet.webservice.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFunctions {

	/** Forgets the signed-in user: empties the local user table. */
	public boolean logoutUser(Context context) {
		DatabaseHandler db = new DatabaseHandler(context);
		db.resetTables();
		return true;
	}

	/**
	 * Keeps a user whom the web service accepted (an answer as check_usr gives): the credentials in
	 * the settings and the user's row in the table. False, and nothing kept, when it refused.
	 */
	public boolean storeUser(Context context, String email, String password, JSONObject json) throws JSONException {
		// optInt yields 0 when success is missing or not numeric, so such answers count as
		// refusals.
		if (json.optInt(User.KEY_SUCCESS) != 1)
			return false;
		// A missing user object throws here, before anything is stored. A missing field throws at
		// addUser, after the credentials are saved and the table is cleared.
		JSONObject json_user = json.getJSONObject("user");
		AppSettings.set_user_email(email, context);
		AppSettings.set_user_password(password, context);
		// Clearing before inserting keeps one row and avoids a UNIQUE email conflict when the same
		// user signs in again.
		logoutUser(context);
		new DatabaseHandler(context).addUser(json_user.getString(User.KEY_FIRSTNAME), json_user.getString(User.KEY_LASTNAME),
				json_user.getString(User.KEY_EMAIL), json_user.getString(User.KEY_USERNAME),
				json_user.getString(User.KEY_UID), json_user.getString(User.KEY_CREATED_AT));
		return true;
	}
}
