/*
 * Drives a WLAN portal session from page scripts. initWLAN probes a test URL and, when the portal
 * intercepts it, scrapes the AC name and user IP from the page's input tags. login posts the
 * credentials with those values and keeps the returned session id, and logout posts that id to end
 * the session, so calls need the order initWLAN, login, logout. Each public method runs on its own
 * thread, and the processing flag makes a call made during another return with no callback.
 * Results go back as a JS call to the named callback with (true), (false), (-1) or the portal's
 * result code.
 */
package com.ai.nbuser.network;

import com.ai.nbuser.AlwaysWLAN;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.htmlparser.Parser;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.InputTag;
import org.htmlparser.util.NodeList;

public class WLAN extends AlwaysNetwork {

	private static final long serialVersionUID = 712112109891401034L;
	
	public WLAN(AlwaysWLAN context) {
		this.context = context;
	}
	
	/** 请求超时时间 */
	private final int TIME_OUT = 1000 * 20;
	/** 针对于子线程和主线程之间的URL查询 */
	private boolean processing = false;
	
	/** 用于检测WLAN是否可用 */
	private static final String WLAN_TEST_URL = System.getProperty("wlan.test.url", "http://www.baidu.com");
	/** 认证的WLAN地址 */
	private static final String WLAN_PORTAL_URL = System.getProperty("wlan.portal.url", "https://221.176.1.140/wlan/index.php");
	
	/** 登录请求标识 */
	private static final String PARAM_WLAN_ACTIONTYPE = "actiontype";
	private static final String ACTIONTYPE_LOGIN = "LOGIN";
	private static final String ACTIONTYPE_LOGOUT = "LOGOUT";
	
	/** 上线请求参数 */
	private static final String PARAM_USER = "USER";
	private static final String PARAM_PWD = "PWD";
	/** 登录结果 */
	private static final String LOGIN_RES = "login_res|";
	/** 登出结果 */
	private static final String LOGOUT_RES = "offline_res|";
	
	/** 注销/下线标识参数 */
	private static final String PARAM_LOGON_SESSID = "logonsessid";
	/** WLAN AC 名 */
	private static final String PARAM_WLAN_ACNAME = "wlanacname";
	/** WLAN 用户IP */
	private static final String PARAM_WLAN_USERIP = "wlanuserip";
	
	/** AC/IP 值 */
	private String wlanACName;
	private String wlanUserIp;
	private String logonSessid;
	
	/** 成功标志 */
	private static final String SUCCESS_FLAG = "(true)";
	/** 错误标志 */
	private static final String ERROR_FLAG = "(false)";
	
	
	/**
	 * Host name of the test URL; if it appears in the probe response, the request reached the real
	 * site and no portal login is needed.
	 */
	private static final String ON_LINE_FLAG = "www.baidu.com";
	
	/** 返回结果中分割符 */
	private static final String RES_SPLIT_FLAG = "|";
	/** 返回结果中的成功标志 */
	private static final String SUCCESS_RESULT = "0";
	
	/**
	 * 将返回结果转换为JS参数：数字原样传递，其余内容作为字符串字面量传递
	 * @param value
	 * @return
	 */
	private static String toJsArgument(String value) {
		if (value.matches("-?\\d+")) {
			return value;
		}
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.append('"').toString();
	}
	
	/**
	 * 发送HTTP/HTTPS GET/POST请求
	 * @param url
	 * @return
	 */
	private String request(String url, List<NameValuePair> params) throws Exception {
		// Stays null unless the status is 200; exceptions from execute go to the caller's catch.
		String responseHTML = null;
		HttpRequestBase httpRequest = null;
		// Null params means GET, while any list, even an empty one, makes a form-encoded UTF-8
		// POST.
		if (params == null) {
			httpRequest = new HttpGet(url);
		} else {
			httpRequest = new HttpPost(url);
			((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		}
		
		//设置header,代理属性，标示
		httpRequest.setHeader("User-Agent", "alwaysWLAN");
		
		HttpParams httpParameters = httpRequest.getParams();
		//设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT);
		
		// Each call builds its own registry and connection manager and shuts the manager down
		// before returning.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
		DefaultHttpClient httpClient = new DefaultHttpClient(conMgr, httpParameters);
		
		HttpResponse httpResponse = httpClient.execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			HttpEntity entity = httpResponse.getEntity();
			responseHTML = EntityUtils.toString(entity);
			//避免不必要的空格
			responseHTML = responseHTML.replaceAll("'", "\"");
			for(int i = 0; i< 200; i++) {
				responseHTML = responseHTML.replaceAll("  ", " ");
			}
		}
		conMgr.shutdown();
		return responseHTML;
	}
	
	/**
	 * 提取响应文本中所有的input tag
	 * @param htmlString
	 * @return
	 * @throws Exception
	 */
	private Map<String, String> extractInputTagFromHTMLString(String htmlString) throws Exception {
		//1. 创建Html的解析者
		Parser parser = Parser.createParser(htmlString, "gb2312");
		//2. 过滤，选择要解析的内容
		NodeList nodeList = parser.extractAllNodesThatMatch(new NodeClassFilter(InputTag.class));
		// Names are lower-cased so the lowercase PARAM_ keys match whatever case the page uses. A
		// later input with the same name overwrites an earlier one, and an input without a name is
		// stored under the null key.
		Map<String,String> result = new HashMap<String, String>();
		//3. 遍历节点，存储其自定义属性和值
		for (int i = 0; i < nodeList.size(); i++) {
			InputTag inputTag = (InputTag) nodeList.elementAt(i) ;
			String key = inputTag.getAttribute("name");
			String value = inputTag.getAttribute("value");
			result.put(key == null ? null : key.toLowerCase(), value);
		}
		return result;
	}
	
	/**
	 * 用于初始化WLAN登录界面
	 * @param callBack
	 */
	public void  initWLAN(final String callBack) {
		if (!processing) {
			processing = true;
			new Thread() {
				@Override
				public void run() {
					boolean result = false;
					try {
						// A GET probe; a null response (status not 200) leaves result false, so
						// finally reports (false).
						String responseHTML = request(WLAN_TEST_URL, null);
						if (responseHTML != null) {
							/**
							 * 检测WLAN是否需要验证
							 * 如不需要，则转入成功界面，否则需要解析wlanacname/wlanuserip等登录必要参数
							 */
							if (responseHTML.indexOf(ON_LINE_FLAG) != -1) {
								result = true;
								context.evalJavaScript(callBack + "(-1)");
							} else{
								Map<String , String> params = extractInputTagFromHTMLString(responseHTML);
								// Either value is null if the form lacks that input.
								wlanACName = params.get(PARAM_WLAN_ACNAME);
								wlanUserIp = params.get(PARAM_WLAN_USERIP);
								result = true;
								context.evalJavaScript(callBack + SUCCESS_FLAG);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Cleared before the error callback is queued, so a retry started from
						// that callback is not dropped.
						processing = false;
						if (!result) {
							context.evalJavaScript(callBack + ERROR_FLAG);
						}
					}
				}
			}.start();
		} 
	}
	
	/**
	 * 上线
	 * @param phoneNumber
	 * @param password
	 * @param success
	 * @param failure
	 */
	public void login(final String phoneNumber, final String password, final String success, final String failure) {
		if (!processing) {
			processing = true;
			new Thread() {
				@Override
				public void run() {
					boolean result = false;
					try {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair(PARAM_USER, phoneNumber));
						params.add(new BasicNameValuePair(PARAM_PWD, password));
						params.add(new BasicNameValuePair(PARAM_WLAN_ACNAME, wlanACName));
						params.add(new BasicNameValuePair(PARAM_WLAN_USERIP, wlanUserIp));
						params.add(new BasicNameValuePair(PARAM_WLAN_ACTIONTYPE, ACTIONTYPE_LOGIN));
						String responseHTML = request(WLAN_PORTAL_URL, params);
						if (responseHTML != null) {
							// Example: a body containing login_res|0|x gives 0 and success(true),
							// while login_res|5|x gives failure(5). If no | follows the marker,
							// substring throws and finally reports failure(false).
							String onlresult = responseHTML.substring(responseHTML.indexOf(LOGIN_RES) + LOGIN_RES.length());
							onlresult = onlresult.substring(0, onlresult.indexOf(RES_SPLIT_FLAG));
							Map<String , String> result_params = extractInputTagFromHTMLString(responseHTML);
							// The session id is kept for logout whether or not the code was 0.
							logonSessid = result_params.get(PARAM_LOGON_SESSID);
							result = true;
							if (SUCCESS_RESULT.equals(onlresult)) {
								context.evalJavaScript(success + SUCCESS_FLAG);
							} else{
								// The code is page text placed into a JS call, so it goes through
								// toJsArgument.
								context.evalJavaScript(failure + '(' + toJsArgument(onlresult) + ')');
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						processing = false;
						if (!result) {
							context.evalJavaScript(failure + ERROR_FLAG);
						}
					}
				}
			}.start();
		} 
	}
	
	//下线
	public void logout(final String callBack) {
		if (!processing) {
			processing = true;
			new Thread() {
				@Override
				public void run() {
					boolean result = false;
					try {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair(PARAM_WLAN_ACNAME, wlanACName));
						params.add(new BasicNameValuePair(PARAM_WLAN_USERIP, wlanUserIp));
						params.add(new BasicNameValuePair(PARAM_WLAN_ACTIONTYPE, ACTIONTYPE_LOGOUT));
						// Uses logonSessid from the last login; it is still null if no login
						// response was parsed.
						params.add(new BasicNameValuePair(PARAM_LOGON_SESSID, logonSessid));
						String responseHTML = request(WLAN_PORTAL_URL, params);
						if (responseHTML != null) {
							// Same parsing as in login, but after the offline_res| marker.
							String oflresult = responseHTML.substring(responseHTML.indexOf(LOGOUT_RES) + LOGOUT_RES.length());
							oflresult = oflresult.substring(0, oflresult.indexOf(RES_SPLIT_FLAG));
							result = true;
							if (SUCCESS_RESULT.equals(oflresult)) {
								context.evalJavaScript(callBack + SUCCESS_FLAG);
							} else{
								// Success and failure both go to the same callback here and are
								// told apart only by the argument.
								context.evalJavaScript(callBack + '(' + toJsArgument(oflresult) + ')');
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						processing = false;
						if (!result) {
							context.evalJavaScript(callBack + ERROR_FLAG);
						}
					}
				}
			}.start();
		} 
	}
}
