/*
 * Builds Login from the launch intent, fills email and password, and clicks the login button. For
 * accepted input the tests wait for the screen to finish; for refused input they wait for a toast.
 * They then check where the app went and what the settings and the local table hold. An empty
 * field must be caught at once, before any web call. The link buttons must open Register and
 * PasswordReset from the same Login screen.
 */
package cat.greensmartnet;

import static cat.greensmartnet.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import cat.greensmartnet.library.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 2: Login checks the email and password with the web service. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Login login(String email, String password) {
		// Each call builds a fresh Login, so tests do not share field contents.
		Login login = Robolectric.buildActivity(Login.class, launch()).setup().get();
		((EditText) login.findViewById(R.id.loginEmail)).setText(email);
		((EditText) login.findViewById(R.id.loginPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	@Test
	public void acceptedUserIsStoredAndReachesMain() {
		Login login = login(ANNA, ANNA_PASSWORD);
		// Login finishes only in done after acceptance, so this waits for storeUser and
		// DownloadData to complete.
		until(login::isFinishing);
		assertEquals(Main.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ANNA_PASSWORD, AppSettings.get_user_password(context()));
		// Keys are the table's column names, as getUserDetails returns them.
		assertEquals("Puig", new DatabaseHandler(context()).getUserDetails().get("lname"));
		assertEquals(12, AppSettings.get_menu_array(context()).size());
		// The farm list is among the data DownloadData stores.
		assertEquals(2, AppSettings.get_finques().size());
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStays() {
		Login login = login(ANNA, "wrong");
		until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Incorrect email or password", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// A refusal stores nothing, so the email setting stays empty.
		assertEquals("", AppSettings.get_user_email(context()));
	}

	@Test
	public void emptyFieldAsksForItWithoutCallingTheServer() {
		Login login = login(ANNA, "");
		// The empty check returns before any task starts, so the toast is already there with no
		// waiting, and no activity is started.
		assertEquals(login.getString(R.string.fill_fields), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void firstTimeUserReachesRegisterAndPasswordReset() {
		Login login = Robolectric.buildActivity(Login.class, launch()).setup().get();
		login.findViewById(R.id.btnLinkToRegisterScreen).performClick();
		// Login does not finish on these links, so both clicks act on the same activity.
		assertEquals(Register.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		login.findViewById(R.id.btnLinkToPasswordReset).performClick();
		assertEquals(PasswordReset.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
