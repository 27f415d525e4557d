package com.ai.nbuser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ai.nbuser.network.SMS;
import com.ai.nbuser.network.WLAN;
import com.ai.nbuser.network.Wifi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import portal.WlanPortal;

@RunWith(RobolectricTestRunner.class)
public class AlwaysWLANTest {

	private WlanPortal portal;
	private ActivityController<AlwaysWLAN> controller;
	private ShadowWebView page;
	private WLAN wlan;

	@Before
	public void start() throws Exception {
		portal = new WlanPortal(System.getProperty("wlan.portal.url"), "13800138000", "secret");
		controller = Robolectric.buildActivity(AlwaysWLAN.class).create();
		page = shadowOf(controller.get().appView);
		wlan = (WLAN) page.getJavascriptInterface("iWLAN");
	}

	@After
	public void stop() {
		portal.stop();
	}

	/** Runs a call into the page's objects, waits for the app's answer and returns the last script it ran. */
	private String script(Runnable call) throws InterruptedException {
		Start.answer(call);
		return page.getLastLoadedUrl();
	}

	@Test
	public void startLoadsThePageWithTheThreeObjects() {
		assertEquals("file:///android_asset/www/index.html", page.getLastLoadedUrl());
		assertTrue(page.getJavascriptInterface("iWifi") instanceof Wifi);
		assertTrue(page.getJavascriptInterface("iWLAN") instanceof WLAN);
		assertTrue(page.getJavascriptInterface("iSms") instanceof SMS);
	}

	@Test
	public void resumeRunsThePagesOnResume() {
		controller.start().resume().pause().resume();
		assertEquals("javascript:try{onResume();}catch(e){};", page.getLastLoadedUrl());
	}

	@Test
	public void wifiNameIsTheConnectedNetworksOrEmptyWhenOff() throws Exception {
		WifiManager manager = (WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("CMCC");
		shadowOf(manager).setConnectionInfo(info);
		manager.setWifiEnabled(true);
		Wifi wifi = (Wifi) page.getJavascriptInterface("iWifi");
		// Android gives the name in quotes; the app escapes them
		assertEquals("javascript:onSSID(\"\\\"CMCC\\\"\")", script(() -> wifi.getSSID("onSSID")));
		// line breaks and percent signs would end the string or be decoded by the javascript: address
		shadowOf(info).setSSID("a\n%22b");
		assertEquals("javascript:onSSID(\"\\\"a\\u000a\\u002522b\\\"\")", script(() -> wifi.getSSID("onSSID")));
		manager.setWifiEnabled(false);
		assertEquals("javascript:onSSID(\"\")", script(() -> wifi.getSSID("onSSID")));
	}

	@Test
	public void answersReachThePageOnTheMainThread() throws Exception {
		List<Thread> threads = new ArrayList<Thread>();
		controller.get().appView = new WebView(controller.get()) {
			@Override
			public void loadUrl(String url) {
				threads.add(Thread.currentThread());
			}
		};
		Start.answer(() -> wlan.initWLAN("onInit"));
		assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), threads);
	}

	@Test
	public void smsHandsAddressAndTextToSmsManager() {
		((SMS) page.getJavascriptInterface("iSms")).send("10086", "hello");
		assertEquals("10086", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("hello", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void loadErrorShowsTheErrorDialog() {
		page.getWebViewClient().onReceivedError(controller.get().appView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "file:///android_asset/www/index.html");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(controller.get().getString(R.string.errorTipTitle), shadowOf(dialog).getTitle().toString());
		assertEquals(controller.get().getString(R.string.errorMessage), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void portalCheckTellsCaptiveOnlineAndNoAnswer() throws Exception {
		assertEquals("javascript:onInit(true)", script(() -> wlan.initWLAN("onInit")));
		script(() -> wlan.login("13800138000", "secret", "onLogin", "onLoginFailure"));
		assertEquals("javascript:onInit(-1)", script(() -> wlan.initWLAN("onInit")));
		portal.stop();
		assertEquals("javascript:onInit(false)", script(() -> wlan.initWLAN("onInit")));
	}

	@Test
	public void logOnSucceedsWithTheRightPasswordOnly() throws Exception {
		script(() -> wlan.initWLAN("onInit"));
		assertEquals("javascript:onLoginFailure(1)", script(() -> wlan.login("13800138000", "wrong", "onLogin", "onLoginFailure")));
		assertEquals("javascript:onLogin(true)", script(() -> wlan.login("13800138000", "secret", "onLogin", "onLoginFailure")));
	}

	@Test
	public void logOffAfterLogOn() throws Exception {
		script(() -> wlan.initWLAN("onInit"));
		script(() -> wlan.login("13800138000", "secret", "onLogin", "onLoginFailure"));
		assertEquals("javascript:onLogout(true)", script(() -> wlan.logout("onLogout")));
	}
}
