/*
 * Drives AlwaysWLAN by hand from standard input. It starts the portal server with the account from
 * system properties, builds the activity under Robolectric and takes the page's three JavaScript
 * objects from its WebView. Each typed line is then dispatched by its first word. Calls that
 * answer from background threads go through answer, so the page's callback script has run before
 * the next line is read.
 */
package com.ai.nbuser;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.webkit.WebViewClient;

import com.ai.nbuser.network.SMS;
import com.ai.nbuser.network.WLAN;
import com.ai.nbuser.network.Wifi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import portal.WlanPortal;

/**
 * The start command (README), not a test: the portal stand-in on loopback with the account given
 * as -Dphone and -Dpassword, AlwaysWLAN under Robolectric, then one typed line after another
 * through the objects that the activity injected into its WebView, as index.html calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** Runs a call into the page's objects, waits for the threads it starts and runs what they hand the main thread, so the app's answer. */
	static void answer(Runnable call) throws InterruptedException {
		// Threads alive before the call; any thread found afterwards that is not in this set
		// counts as one the call started.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		call.run();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				// Waits at most 30 seconds for each new thread; if one is still running after
				// that, its answer may not have reached the page yet.
				thread.join(30000);
			}
		}
		// The background threads post their results to the main looper, and idling it runs them,
		// so the page's callback is loaded before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		WlanPortal portal = new WlanPortal(System.getProperty("wlan.portal.url"), System.getProperty("phone"), System.getProperty("password"));
		ActivityController<AlwaysWLAN> controller = Robolectric.buildActivity(AlwaysWLAN.class).setup();
		AlwaysWLAN activity = controller.get();
		ShadowWebView page = shadowOf(activity.appView);
		Wifi wifi = (Wifi) page.getJavascriptInterface("iWifi");
		WLAN wlan = (WLAN) page.getJavascriptInterface("iWLAN");
		SMS sms = (SMS) page.getJavascriptInterface("iSms");
		WifiManager manager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			// Splits into at most three words, so the last word keeps its spaces: "sms 10086 hello
			// there" gives sms, 10086 and "hello there". Lines with an unknown first word match no
			// case and are ignored.
			String[] words = line.trim().split(" +", 3);
			switch (words[0]) {
			case "wifi":
				// "wifi" alone turns Wi-Fi off, and "wifi CMCC" turns it on and connects to CMCC.
				manager.setWifiEnabled(words.length > 1);
				if (words.length > 1) {
					WifiInfo info = ShadowWifiInfo.newInstance();
					shadowOf(info).setSSID(words[1]);
					shadowOf(manager).setConnectionInfo(info);
				}
				break;
			case "ssid":
				answer(() -> wifi.getSSID("onSSID"));
				break;
			case "init":
				answer(() -> wlan.initWLAN("onInit"));
				break;
			case "login":
				// login needs three words; a shorter line throws ArrayIndexOutOfBoundsException
				// and ends the run.
				answer(() -> wlan.login(words[1], words[2], "onLogin", "onLoginFailure"));
				break;
			case "logout":
				answer(() -> wlan.logout("onLogout"));
				break;
			case "sms":
				sms.send(words[1], words[2]);
				ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
				System.out.println("sent to " + sent.getDestinationAddress() + ": " + sent.getText());
				break;
			case "resume":
				controller.pause().resume();
				break;
			case "error":
				page.getWebViewClient().onReceivedError(activity.appView, WebViewClient.ERROR_CONNECT, "no answer", "file:///android_asset/www/index.html");
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println(shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
				break;
			}
		}
		// Reached only once standard input closes.
		portal.stop();
	}
}
