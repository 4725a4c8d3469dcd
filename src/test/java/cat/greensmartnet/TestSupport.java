/*
 * Holds credentials for a user the replacement seeds, stores credentials in AppSettings, and
 * launches SplashScreen, polling until it finishes to return the activity it started.
 */
package cat.greensmartnet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the tests share: the replacement's seeded users, and waiting for the app's background work. */
final class TestSupport {
	static final String ANNA = "anna@greensmartnet.test";
	static final String ANNA_PASSWORD = "anna1234";

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void signIn(String email, String password) {
		AppSettings.set_user_email(email, context());
		AppSettings.set_user_password(password, context());
	}

	/** Starts the app at its launcher, SplashScreen, and returns the screen that it opens. */
	static Intent launch() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		until(splash::isFinishing);
		// Null when SplashScreen finished without starting an activity.
		return shadowOf(splash).getNextStartedActivity();
	}

	/** Lets background tasks and the main looper run until the condition holds. */
	static void until(BooleanSupplier condition) {
		// Background work runs on real threads, so the main looper is drained and the condition
		// polled every 20 ms for up to 30 seconds.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test rather than ending the wait early.
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for the app");
	}
}
