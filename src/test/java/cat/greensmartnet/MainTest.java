/*
 * Tests Main under Robolectric, signed in before each test, with the PostingWebView shadow
 * recording the last loaded URL and the posted form body. Links are fed straight to Main's
 * WebViewClient, and menu items straight to onOptionsItemSelected, so routing is checked without
 * real pages. Network work such as chat text and image uploads runs in the background. Those tests
 * wait with until for Main to reload the chat page, then confirm through the server that the data
 * arrived, reading the other account's notifications. The tests also cover notification extras,
 * the debug-only menu entries, logout, the web file chooser, back navigation, load errors and
 * JavaScript confirm dialogs.
 */
package cat.greensmartnet;

import static cat.greensmartnet.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import cat.greensmartnet.library.DatabaseHandler;
import cat.greensmartnet.webservice.Notificacio;
import cat.greensmartnet.webservice.SC_WebService;
import cat.greensmartnet.webservice.WebMenu;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 to 10: Main, reached from the app's start by Anna, with the web service replacement answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class MainTest {
	/**
	 * Every page Main loads starts with this prefix; tests append the option number and query
	 * parts.
	 */
	private static final String PORTAL = "https://www.plantportal.example/web_ws/indexapp.php?option=";
	private Intent toMain;

	@Before
	public void startAsAnna() {
		// Credentials are stored before Main is built, so Main can post them and label its title.
		signIn(ANNA, ANNA_PASSWORD);
		toMain = launch();
	}

	@After
	public void debugModeOff() {
		// debug_mode is static and is set to true in one test, so it is reset here.
		WebMenu.debug_mode = false;
	}

	private Main main() {
		// Built from toMain, so extras a test adds to toMain beforehand reach Main's onCreate.
		return Robolectric.buildActivity(Main.class, toMain).setup().get();
	}

	private static WebView web(Main main) {
		return main.findViewById(R.id.webView);
	}

	private static String url(Main main) {
		return shadowOf(web(main)).getLastLoadedUrl();
	}

	private static RoboMenu menu(Main main) {
		// A new RoboMenu prepared by Main on every call, so its items reflect debug_mode at that
		// moment.
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Follows a link of the page as the WebView hands it to Main's client. */
	private static void follow(Main main, String url) {
		// Calls the client directly instead of loading the URL, so only Main's routing is
		// exercised.
		shadowOf(web(main)).getWebViewClient().shouldOverrideUrlLoading(web(main), url);
	}

	/** The notes of Anna's chat items, as Pere's notifications list them. */
	private static String seenByPere() throws Exception {
		return new SC_WebService("www.farmservice.example", null).GetNotifications("pere@greensmartnet.test", "pere1234", "", false);
	}

	@Test
	public void portalIsPostedWithTheUsersCredentialsAndNamed() {
		Main main = main();
		assertEquals(PORTAL + "1", url(main));
		PostingWebView web = (PostingWebView) shadowOf(web(main));
		// The body is form-encoded; the @ in the email appears as %40.
		assertEquals("tag=login&email=anna%40greensmartnet.test&password=" + ANNA_PASSWORD, web.postData);
		assertEquals("GreenSmartNet (Anna)", main.getTitle().toString());
	}

	@Test
	public void passwordWithFormCharactersIsPostedEncoded() throws Exception {
		// These characters would break a form body unless encoded. Decoding the part after
		// &password= must give the password back exactly. The split works because encoding leaves
		// no literal &password= inside the value.
		String email = "marta" + System.nanoTime() + "@greensmartnet.test", password = "a&b=c+d %";
		new SC_WebService("www.greensmartnet.cat", null).Register("Marta", "Puig", email, "marta", password, false);
		signIn(email, password);
		toMain = launch();
		String posted = ((PostingWebView) shadowOf(web(main()))).postData;
		assertEquals(password, URLDecoder.decode(posted.split("&password=")[1], "UTF-8"));
	}

	@Test
	public void notificationOpensItsChatPageAndStoresItsDataact() {
		// The same extras a notification tap carries.
		toMain.putExtra("action", "xat").putExtra("idf", "2").putExtra("id", "7").putExtra("text", "New note")
				.putExtra("dataact", "2026-12-15 10:00:00.000000");
		Main main = main();
		// idf becomes Finca and id becomes idg on the option 6 chat page.
		assertEquals(PORTAL + "6&Finca=2&idg=7", url(main));
		// The dataact extra is kept as data_act in the settings.
		assertEquals("2026-12-15 10:00:00.000000", AppSettings.get_data_act(main));
		assertEquals("New note", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuHidesDebugEntriesAndRunsServerAndLocalEntries() {
		Main main = main();
		// Item 120 appears only in debug mode.
		assertNull(menu(main).findItem(120));
		// Items 107 and 109 post different tags to the page, while 110 opens SettingsActivity
		// locally.
		main.onOptionsItemSelected(menu(main).findItem(107));
		assertEquals(PORTAL + "3", url(main));
		assertTrue(((PostingWebView) shadowOf(web(main))).postData.startsWith("tag=get_images_html&"));
		main.onOptionsItemSelected(menu(main).findItem(109));
		assertTrue(((PostingWebView) shadowOf(web(main))).postData.startsWith("tag=get_finques_html&"));
		main.onOptionsItemSelected(menu(main).findItem(110));
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		WebMenu.debug_mode = true;
		// menu() prepares again, so the flag change shows up without rebuilding Main.
		assertNotNull(menu(main).findItem(120));
	}

	@Test
	public void logoutForgetsTheUserAndOpensLogin() {
		Main main = main();
		// Item 101 logs out.
		main.onOptionsItemSelected(menu(main).findItem(101));
		assertTrue(main.isFinishing());
		assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", AppSettings.get_user_email(main));
		// An empty map shows that resetTables cleared the stored user.
		assertTrue(new DatabaseHandler(main).getUserDetails().isEmpty());
	}

	@Test
	public void chatTextReachesTheServerAndReopensTheNewConversation() throws Exception {
		Main main = main();
		// The option 5 page must show the chat input.
		follow(main, PORTAL + "5&Finca=1");
		assertEquals(View.VISIBLE, main.findViewById(R.id.editXat).getVisibility());
		String note = "Text " + System.nanoTime();
		((EditText) main.findViewById(R.id.editXat)).setText(note);
		main.findViewById(R.id.btnXat).performClick();
		// Sending runs in the background. Main then reopens option 6 with the new conversation's
		// idg, which is not known in advance, so only the prefix is matched.
		until(() -> url(main).startsWith(PORTAL + "6&Finca=1&idg="));
		// Read back through the other account's notifications, the note must be there.
		assertTrue(seenByPere().contains(note));
	}

	/**
	 * Answers Main's picker with data, waits for the upload to reopen the chat page, and checks that
	 * the replacement keeps the JPEG that Main wrote as the newest item's image.
	 */
	private static void sendImage(Main main, int button, String action, Intent data) throws Exception {
		// A chat page is opened first, so Main knows the Finca and idg to reopen after the upload.
		follow(main, PORTAL + "6&Finca=1&idg=1");
		main.findViewById(button).performClick();
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(action, picker.getAction());
		PostingWebView web = (PostingWebView) shadowOf(web(main));
		// Cleared so that the wait below ends only on a post made after the upload.
		web.postData = null;
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, data);
		until(() -> web.postData != null);
		assertEquals(PORTAL + "6&Finca=1&idg=1", url(main));
		// The newest item's idx names the file kept for its image.
		String idx = Notificacio.Parse(new JSONObject(seenByPere())).get(0).idx;
		File sent = new File(Environment.getExternalStorageDirectory(), "smartclima/tmp.jpg");
		File kept = new File(System.getProperty("stub.dir"), "uploads/" + idx + ".jpg");
		// Byte equality shows the file Main wrote is exactly what was uploaded.
		assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(kept.toPath()));
	}

	@Test
	public void cameraPhotoIsSentAsAJpegPart() throws Exception {
		Main main = main();
		// The camera answer carries an 8 by 8 Bitmap in the data extra.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		sendImage(main, R.id.btnImg, MediaStore.ACTION_IMAGE_CAPTURE, photo);
	}

	@Test
	public void galleryImageIsSentAsAJpegPart() throws Exception {
		Main main = main();
		Uri picked = Uri.parse("content://media/external/images/media/5");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The gallery answer is a PNG served through the content resolver under the picked URI.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
		sendImage(main, R.id.btnImg2, Intent.ACTION_GET_CONTENT, new Intent().setData(picked));
	}

	@Test
	public void fileChooserHandsThePickedUriToThePage() throws Exception {
		Main main = main();
		AtomicReference<Uri> handed = new AtomicReference<>();
		WebChromeClient chrome = shadowOf(web(main)).getWebChromeClient();
		// openFileChooser is called by reflection because it is declared by Main's client, not
		// called through the WebChromeClient type.
		chrome.getClass().getMethod("openFileChooser", ValueCallback.class).invoke(chrome, (ValueCallback<Uri>) handed::set);
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/9");
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, handed.get());
	}

	@Test
	public void webNavigationFollowsLinksGoesBackAndReportsErrors() {
		Main main = main();
		WebView web = web(main);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, PORTAL + "6&Finca=1&idg=1", null);
		// Starting a page load must show a progress dialog; finishing it must hide the dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		client.onPageFinished(web, PORTAL + "6&Finca=1&idg=1");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The option 6 chat page shows the input.
		assertEquals(View.VISIBLE, main.findViewById(R.id.editXat).getVisibility());

		follow(main, PORTAL + "4");
		assertEquals(PORTAL + "4", url(main));
		// Leaving the chat page hides the input again.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.editXat).getVisibility());
		// Back goes to the previous page in the WebView's history, here the first page.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(PORTAL + "1", url(main));

		client.onReceivedError(web, -2, "host lookup", PORTAL + "4");
		// A load error replaces the page with a blank one and shows a toast.
		assertEquals("about:blank", url(main));
		assertEquals("Error carregant les dades", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void javaScriptConfirmAsksTheUser() {
		Main main = main();
		AtomicReference<JsResult> answered = new AtomicReference<>();
		// The receiver records which result was confirmed or cancelled.
		JsResult result = new JsResult(answered::set);
		// Returning true tells the WebView that Main handles the dialog itself.
		assertTrue(shadowOf(web(main)).getWebChromeClient().onJsConfirm(web(main), PORTAL + "3", "Delete the image?", result));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the image?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the button handler to deliver the answer.
		until(() -> answered.get() != null);
		assertSame(result, answered.get());
		// The positive button confirms.
		assertTrue(result.getResult());
	}
}
