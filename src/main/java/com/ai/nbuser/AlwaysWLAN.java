/*
 * Hosts the app's HTML interface in a PhoneGap web view and exposes three Java helpers to its
 * scripts as iWifi, iWLAN and iSms. The helpers do their work on background threads and report
 * back through evalJavaScript, which hands each script to the UI thread.
 */
package com.ai.nbuser;

import android.app.AlertDialog;
import android.os.Bundle;

import com.ai.nbuser.network.SMS;
import com.ai.nbuser.network.WLAN;
import com.ai.nbuser.network.Wifi;
import com.phonegap.DroidGap;

import java.io.Serializable;

public class AlwaysWLAN extends DroidGap implements Serializable {

	private static final long serialVersionUID = 712112109891401034L;
	
	private Wifi wifi;  //获取wifi
	private WLAN wlan;  //登录注销wlan
	private SMS sms;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {  
		// Each helper keeps this activity so it can call evalJavaScript later.
		wifi = new Wifi(this);
		wlan = new WLAN(this);
		sms = new SMS(this);
		
        //首次运行loading图片显示时间
        super.setIntegerProperty("splashscreen", R.drawable.loading);
        super.onCreate(savedInstanceState);
        //html页面
        super.loadUrl("file:///android_asset/www/index.html");
        //注入对象
        appView.addJavascriptInterface(wifi, "iWifi");
        appView.addJavascriptInterface(wlan, "iWLAN");
        appView.addJavascriptInterface(sms, "iSms");
    }
	
	public void evalJavaScript(final String stm) {
		System.out.println(stm);
		//回调来自后台线程，WebView只能在UI线程使用
		runOnUiThread(new Runnable() {
			public void run() {
				// The statement runs in the page's global scope through a javascript: URL, so
				// callers must pass text already escaped for JS.
				appView.loadUrl("javascript:"+ stm);
			}
		});
	}
	
	@Override
	protected void onResume() {
		// The page may define onResume(), and the try/catch keeps a missing function from raising
		// a script error.
		this.evalJavaScript("try{onResume();}catch(e){};");
		super.onResume();
	}
	
	//监听网络错误
	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) {
		new AlertDialog.Builder(this).setTitle(R.string.errorTipTitle).setMessage(R.string.errorMessage).show();
	}
	
}
