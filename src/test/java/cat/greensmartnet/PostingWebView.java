/*
 * Shadows WebView in Robolectric tests so that a post keeps its body in postData and its URL as
 * the last one loaded.
 */
package cat.greensmartnet;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps no trace of postUrl: this one keeps the post and loads its URL. */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {
	String postData;

	@Implementation
	protected void postUrl(String url, byte[] data) {
		// Decoded with the platform default charset.
		postData = new String(data);
		loadUrl(url);
	}
}
