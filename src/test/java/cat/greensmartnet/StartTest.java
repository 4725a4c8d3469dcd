package cat.greensmartnet;

import static cat.greensmartnet.TestSupport.*;
import static org.junit.Assert.assertEquals;

import cat.greensmartnet.library.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: SplashScreen checks the stored user with the web service and opens Main or Login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void acceptedUserIsSavedWithTheDownloadedDataAndReachesMain() {
		signIn(ANNA, ANNA_PASSWORD);
		assertEquals(Main.class.getName(), launch().getComponent().getClassName());
		assertEquals("Anna", new DatabaseHandler(context()).getUserDetails().get("fname"));
		assertEquals(12, AppSettings.get_menu_array(context()).size());
	}

	@Test
	public void refusedUserIsForgottenAndReachesLogin() {
		signIn(ANNA, "wrong");
		assertEquals(Login.class.getName(), launch().getComponent().getClassName());
		assertEquals("", AppSettings.get_user_email(context()));
		assertEquals("", AppSettings.get_user_password(context()));
	}

	@Test
	public void nobodyStoredReachesLogin() {
		assertEquals(Login.class.getName(), launch().getComponent().getClassName());
	}
}
