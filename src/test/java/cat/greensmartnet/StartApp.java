/*
 * Launches the app as TestSupport.launch does, optionally signed in, then builds the activity that
 * the splash screen started and prints each visible web page and text view in its view tree.
 */
package cat.greensmartnet;

import static cat.greensmartnet.TestSupport.launch;
import static cat.greensmartnet.TestSupport.signIn;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app as a phone would, from its launcher activity SplashScreen, and prints the screen
 * it reaches and what that screen shows. Not one of the tests: run by the README's start command;
 * -Demail=… -Dpassword=… start it as a user who signed in before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Credentials are stored only when the email property is set, and a missing password
		// becomes empty.
		if (System.getProperty("email") != null)
			signIn(System.getProperty("email"), System.getProperty("password", ""));
		Intent next = launch();
		// asSubclass throws if the started component is not an Activity.
		Class<? extends Activity> reached = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		// Taken through create, start and resume with the same intent.
		Activity screen = Robolectric.buildActivity(reached, next).setup().get();
		System.out.println("Screen: " + screen.getClass().getSimpleName() + ", titled \"" + screen.getTitle() + "\"");
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Hidden or gone views are skipped together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// WebView is checked before ViewGroup because it is one, so its children are never walked.
		if (view instanceof WebView)
			System.out.println("  web page: " + shadowOf((WebView) view).getLastLoadedUrl());
		else if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty text prints the hint in brackets, so an empty field hinted Email shows as
			// [Email].
			System.out.println("  " + view.getClass().getSimpleName() + ": "
					+ (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
