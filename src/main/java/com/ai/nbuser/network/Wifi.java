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
		        // 转义引号和反斜杠，避免SSID破坏JS字符串
		        ssid = ssid.replace("\\", "\\\\").replace("\"", "\\\"");
		        context.evalJavaScript(callBack + '(' + "\"" +ssid+"\""+ ')');
			}
		}.start();
		
	}
}
