/*
 * Stand-in for PhoneGap's DroidGap activity, which no registry serves: only the members
 * that AlwaysWLAN calls. The activity's content is appView, a WebView with JavaScript on
 * (public, so that the host can reach it), under the splash screen until the page has loaded.
 */
package com.phonegap;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class DroidGap extends Activity {

	public WebView appView;
	private int splashscreen;

	public void setIntegerProperty(String name, int value) {
		if ("splashscreen".equals(name)) {
			splashscreen = value;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FrameLayout content = new FrameLayout(this);
		final ImageView splash = new ImageView(this);
		splash.setImageResource(splashscreen);
		appView = new WebView(this);
		appView.getSettings().setJavaScriptEnabled(true);
		appView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				content.removeView(splash);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				DroidGap.this.onReceivedError(errorCode, description, failingUrl);
			}
		});
		content.addView(appView);
		content.addView(splash);
		setContentView(content);
	}

	public void loadUrl(String url) {
		appView.loadUrl(url);
	}

	public void onReceivedError(int errorCode, String description, String failingUrl) {
	}
}
