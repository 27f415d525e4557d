/*
 * Reports the current Wi-Fi SSID to a page callback as a JS string argument, from a background
 * thread. The SSID is empty when Wi-Fi is off or the connection info has no SSID.
 */
package com.ai.nbuser.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ai.nbuser.AlwaysWLAN;

public class Wifi extends AlwaysNetwork {

	private static final long serialVersionUID = 712112109891401034L;
	
	private WifiManager manager;
	
	public Wifi(AlwaysWLAN context) {
		this.context = context;
		this.manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}
	
	//获取WIFI SSID
	public void getSSID(final String callBack) {
		new Thread() {
			@Override
			public void run() {
				String ssid = "";
		        if (manager.isWifiEnabled()) { 
		            WifiInfo wifiInfo = manager.getConnectionInfo();     
		            if(wifiInfo.getSSID() == null) {
		                ssid = "";
		            } else {
		            	ssid = wifiInfo.getSSID();
		            }
		        }
		        // 转义引号、反斜杠、换行等控制字符和百分号，避免SSID破坏JS字符串或javascript:地址
		        ssid = ssid.replace("\\", "\\\\").replace("\"", "\\\"");
		        StringBuilder escaped = new StringBuilder();
		        for (char c : ssid.toCharArray()) {
		        	escaped.append(c < ' ' || c == '%' || c == '\u2028' || c == '\u2029' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		        }
		        context.evalJavaScript(callBack + "(\"" + escaped + "\")");
			}
		}.start();
		
	}
}
