/*
 * Shows the configured signup page in a WebView that makes up the fragment's whole view.
 */
package info.done.nios4.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import info.done.nios4.R;

/** Signup through the web form at config_signup_url, shown inside the entry flow. */
public class WelcomeSignupURLFragment extends TransparentFragment {
	public static WelcomeSignupURLFragment newInstance() {
		return new WelcomeSignupURLFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = (WebView) inflater.inflate(R.layout.fragment_welcome_signup_url, container, false);
		// Scripts on the page run only with this enabled.
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this view instead of handing them to a
		// browser app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getString(R.string.config_signup_url));
		return webView;
	}
}
