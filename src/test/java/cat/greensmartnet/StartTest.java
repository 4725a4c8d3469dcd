/*
 * Checks which activity SplashScreen starts for stored, refused or absent credentials and what it
 * keeps, then runs two web service calls against a local TLS server that completes handshakes but
 * never replies.
 */
package cat.greensmartnet;

import static cat.greensmartnet.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cat.greensmartnet.library.DatabaseHandler;
import cat.greensmartnet.webservice.SC_WebService;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: SplashScreen checks the stored user with the web service and opens Main or Login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void acceptedUserIsSavedWithTheDownloadedDataAndReachesMain() {
		// Credentials are stored before launch so that SplashScreen finds a user to check.
		signIn(ANNA, ANNA_PASSWORD);
		assertEquals(Main.class.getName(), launch().getComponent().getClassName());
		assertEquals("Anna", new DatabaseHandler(context()).getUserDetails().get("fname"));
		assertEquals(12, AppSettings.get_menu_array(context()).size());
	}

	@Test
	public void refusedUserIsForgottenAndReachesLogin() {
		signIn(ANNA, "wrong");
		assertEquals(Login.class.getName(), launch().getComponent().getClassName());
		// Refused credentials read back as empty strings afterwards.
		assertEquals("", AppSettings.get_user_email(context()));
		assertEquals("", AppSettings.get_user_password(context()));
	}

	@Test
	public void nobodyStoredReachesLogin() {
		assertEquals(Login.class.getName(), launch().getComponent().getClassName());
	}

	/** A server that takes the connection and the TLS handshake with the replacement's certificate, then never answers. */
	private static SSLServerSocket silentServer(List<Socket> taken) throws Exception {
		File dir = new File(System.getProperty("stub.dir"));
		// Strips the PEM armor lines and all whitespace, leaving the base64 body of a PKCS#8 key.
		String pem = new String(Files.readAllBytes(new File(dir, "key.pem").toPath())).replaceAll("-----[^-]+-----|\\s", "");
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with nulls creates the empty store that setKeyEntry needs.
		store.load(null, null);
		try (InputStream cert = new FileInputStream(new File(dir, "cert.pem"))) {
			// The empty key password must match the one given to the key manager below.
			store.setKeyEntry("stub", key, new char[0], new Certificate[] {CertificateFactory.getInstance("X.509").generateCertificate(cert)});
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, new char[0]);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which the test reads back with getLocalPort,
		// and only loopback is bound.
		SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				// Handshakes run one at a time on this thread, and any IOException ends the loop,
				// including the one accept throws once the socket is closed.
				while (true) {
					SSLSocket socket = (SSLSocket) server.accept();
					taken.add(socket);
					socket.startHandshake();
				}
			} catch (IOException closed) {
			}
		}).start();
		return server;
	}

	@Test
	public void serverThatNeverAnswersTimesOut() throws Exception {
		// Thread-safe because the accept thread adds while the test thread reads the size.
		List<Socket> taken = new CopyOnWriteArrayList<>();
		File image = new File(Environment.getExternalStorageDirectory(), "smartclima/tmp.jpg");
		image.getParentFile().mkdirs();
		// A small file exists at the path that SetItemXat names.
		Files.write(image.toPath(), new byte[] {1, 2, 3});
		// Each call runs off the test thread so that get can bound it, and a call still blocked
		// after 20 seconds makes get throw and the test fail.
		ExecutorService caller = Executors.newSingleThreadExecutor();
		try (SSLServerSocket silent = silentServer(taken)) {
			SC_WebService ws = new SC_WebService("www.greensmartnet.cat:" + silent.getLocalPort(), null);
			assertNull(caller.submit(() -> ws.CheckUser(ANNA, ANNA_PASSWORD, false)).get(20, TimeUnit.SECONDS));
			assertNull(caller.submit(() -> ws.SetItemXat(ANNA, ANNA_PASSWORD, "smartclima/tmp.jpg", "1", "", "Note", false))
					.get(20, TimeUnit.SECONDS));
			// Both calls reached the server, so their null results come from silence, not from a
			// refused connection.
			assertEquals(2, taken.size());
		} finally {
			// Interrupts any call still waiting.
			caller.shutdownNow();
		}
	}
}
