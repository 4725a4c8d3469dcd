/*
 * Drives Register, Registered, ChangePassword, PasswordReset and SettingsActivity through their
 * buttons under Robolectric, with SC_WebService answering on the host these screens use. Clicks
 * start background tasks, so the tests wait with until for the screen to finish or a toast to
 * appear. Only then do they check the settings, the local table and the server's own view of the
 * account. Emails built from System.nanoTime keep each new account distinct, so registration is
 * never refused as a duplicate. After every test, debug mode is switched back off.
 */
package cat.greensmartnet;

import static cat.greensmartnet.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cat.greensmartnet.library.DatabaseHandler;
import cat.greensmartnet.webservice.SC_WebService;
import cat.greensmartnet.webservice.WebMenu;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 13: the account screens, each with the web service replacement answering. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

	@After
	public void debugModeOff() {
		// debug_mode is static, so the value set by settingsSwitchesDebugMode would otherwise leak
		// into later tests.
		WebMenu.debug_mode = false;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static boolean accepted(String answer) throws Exception {
		// Applies the same success-equals-1 rule as WebServiceTask.accepted, but to a raw answer
		// string.
		return new JSONObject(answer).optInt("success") == 1;
	}

	/** A new account on the replacement, made as Register makes it; returns its email. */
	private static String newAccount(String password) throws Exception {
		// nanoTime gives every call a fresh address, so the server does not answer that the user
		// already exists.
		String email = "user" + System.nanoTime() + "@greensmartnet.test";
		assertTrue(accepted(new SC_WebService("www.greensmartnet.cat", null).Register("Jan", "Soler", email, "jan", password, false)));
		return email;
	}

	private static Register register(String email) {
		// The intent from launch is retargeted to Register before the activity is built.
		Register register = Robolectric.buildActivity(Register.class, launch().setClass(context(), Register.class)).setup().get();
		type(register, R.id.registerFname, "Jan");
		type(register, R.id.registerLname, "Soler");
		type(register, R.id.registerEmail, email);
		type(register, R.id.registerUname, "jan");
		// A fixed password lets the first test compare it with the stored one.
		type(register, R.id.registerPassword, "jan1234");
		register.findViewById(R.id.btnRegister).performClick();
		return register;
	}

	@Test
	public void registerSignsInTheNewUserAndOpensRegistered() {
		String email = "new" + System.nanoTime() + "@greensmartnet.test";
		Register register = register(email);
		// done finishes only on acceptance. Waiting for that means storeUser and DownloadData have
		// already run before the assertions.
		until(register::isFinishing);
		assertEquals(Registered.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		assertEquals(email, AppSettings.get_user_email(context()));
		assertEquals("jan1234", AppSettings.get_user_password(context()));
		assertEquals(email, new DatabaseHandler(context()).getUserDetails().get("email"));
		// The menu downloaded by DownloadData is checked by its size.
		assertEquals(12, AppSettings.get_menu_array(context()).size());
	}

	@Test
	public void registeringAnExistingEmailIsRefused() {
		Register register = register(ANNA);
		// A refusal never finishes the screen, so the toast is the only sign that done has run.
		until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("User already existed", ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());
		// The email setting stays empty because storeUser returns before storing anything on a
		// refusal.
		assertEquals("", AppSettings.get_user_email(context()));
	}

	@Test
	public void registeredShowsTheStoredUserAndLeadsToMain() {
		// Inserted straight into the table, so Registered shows it without any web call.
		new DatabaseHandler(context()).addUser("Jan", "Soler", "jan@greensmartnet.test", "jan", "7", "2026-12-15 10:00:00");
		Registered registered = Robolectric.buildActivity(Registered.class).setup().get();
		String details = ((TextView) registered.findViewById(R.id.userDetails)).getText().toString();
		// startsWith leaves out the creation-time line.
		assertTrue(details, details.startsWith("Jan Soler\njan@greensmartnet.test\njan"));
		registered.findViewById(R.id.btnContinue).performClick();
		assertEquals(Main.class.getName(), shadowOf(registered).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changePasswordChangesItOnTheServerAndInTheSettings() throws Exception {
		String email = newAccount("old1234");
		// ChangePassword signs in with the stored email and old password, so these must be in the
		// settings first.
		signIn(email, "old1234");
		ChangePassword change = Robolectric.buildActivity(ChangePassword.class).setup().get();
		type(change, R.id.newPassword, "new1234");
		change.findViewById(R.id.btnChangePassword).performClick();
		until(change::isFinishing);
		assertEquals("new1234", AppSettings.get_user_password(context()));
		// The server itself must now accept the new password, not just the settings.
		assertTrue(accepted(new SC_WebService("www.greensmartnet.cat", null).CheckUser(email, "new1234", false)));
	}

	@Test
	public void passwordResetReplacesTheAccountsPassword() throws Exception {
		String email = newAccount("old1234");
		PasswordReset reset = Robolectric.buildActivity(PasswordReset.class).setup().get();
		type(reset, R.id.resetEmail, email);
		reset.findViewById(R.id.btnReset).performClick();
		until(reset::isFinishing);
		assertEquals("A new password has been sent to " + email, ShadowToast.getTextOfLatestToast());
		// The test cannot know the new password, so it only checks that the old one is no longer
		// accepted.
		assertFalse(accepted(new SC_WebService("www.greensmartnet.cat", null).CheckUser(email, "old1234", false)));
	}

	@Test
	public void settingsSwitchesDebugMode() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBox) settings.findViewById(R.id.debugMode)).performClick();
		assertTrue(WebMenu.debug_mode);
	}
}
