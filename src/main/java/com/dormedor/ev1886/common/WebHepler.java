/*
 * Static helpers that send HTTP or HTTPS requests and wrap the outcome in a WebHelperResponse:
 * IsOk with ResponseText on success, or IsError with a user-facing ErrMsg. The two postData
 * overloads and postSSLData share one static cookie store, so cookies from a 200 response are sent
 * with later POST calls, while getData uses a fresh client with no cookies. Their response bodies
 * go through receiveJsonString, which detects gzip by the first two bytes. GetSSLHttps uses
 * HttpsURLConnection instead and replaces the process-wide default SSL socket factory and hostname
 * verifier each time it runs.
 */
package com.dormedor.ev1886.common;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class WebHepler {
	/**
	 * Stays null until the first POST that returns 200, and is only replaced on 200 responses, so
	 * failed calls leave the previous session cookies in place.
	 */
	private static CookieStore cookieStore = null;
	/**
	 * Captured once when the class loads, before GetSSLHttps installs MyHostnameVerifier as the
	 * default. Fetching the default inside verify instead would return MyHostnameVerifier itself
	 * and recurse.
	 */
	private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection
			.getDefaultHostnameVerifier();

	/**
	 * Sends the text as the form field "sc"; for example, {"a":1} goes out URL-encoded as
	 * sc=%7B%22a%22%3A1%7D.
	 */
	public static WebHelperResponse postJson(String url, String postString) {
		return postData(url, postString, "sc");
	}

	public static WebHelperResponse postXml(String url, String postString) {
		return postData(url, postString, "xmldata");
	}

	/**
	 * A null body skips setting an entity, so the POST goes out with no form data.
	 */
	public static WebHelperResponse postString(String url) {
		return postData(url, null, null);
	}

	/**
	 * POSTs the query as a raw form body over HttpsURLConnection and reads the reply line by line.
	 * Line breaks are dropped, because readLine strips them and the lines are appended without
	 * separators. This path does not use the shared cookie store.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("TrulyRandom")
	public static WebHelperResponse GetSSLHttps(String pathUrl, String query) {
		WebHelperResponse m_response = new WebHelperResponse();
		m_response.IsOk = false;
		m_response.IsError = false;
		// The query is encoded before the try, so it must be non-null; a null would throw out of
		// the method instead of producing an error response.
		byte[] entitydata = query.getBytes();// 得到实体的二进制数据
		URL url;
		HttpsURLConnection conn = null;
		try {
			// 使用系统默认的信任管理器。
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			// These setters change the defaults for every HttpsURLConnection the process opens
			// afterwards, not only this one.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());
			url = new URL(pathUrl);
			conn = (HttpsURLConnection) url
					.openConnection();// 实例化连接对象
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Content-Length", String
					.valueOf(entitydata.length));
			conn.setDoOutput(true);// 将输出流设置可用
			conn.setDoInput(true);// 将输入流设置可用
			conn.connect();// 连接
			OutputStream outStream = conn.getOutputStream();// 创建输出流，准备post数据
			outStream.write(entitydata);// 将二进制数据写入到输出流
			outStream.flush(); // 释放缓存
			outStream.close();// 关闭输出流
			BufferedReader br = new BufferedReader(new InputStreamReader(conn
					.getInputStream()));// 创建输入流
			String line = "";
			StringBuffer sb = new StringBuffer();
			while ((line = br.readLine()) != null)
				sb.append(line);// 边读入边拼接
			br.close();
			m_response.IsError = false;
			m_response.IsOk = true;
			m_response.ResponseText = sb.toString();
		} catch (Exception e) {
			System.out.println("ClientProtocolException:" + e.toString());
			e.printStackTrace();
			m_response.IsError = true;
			m_response.IsOk = false;
			m_response.ErrMsg = "错误:服务器未能提供服务!";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return m_response;
	}

	/**
	 * Wraps postString in a single form field named paramKey. Only status 200 yields IsOk; 404 and
	 * any other status get different messages.
	 */
	public static WebHelperResponse postData(String pathUrl, String postString,
			String paramKey) {
		// 执行post请求,返回 请求返回值
		WebHelperResponse m_response = new WebHelperResponse();
		m_response.IsOk = false;
		m_response.IsError = false;
		try {
			HttpPost httpRequest = new HttpPost(pathUrl);
			if (postString != null) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(paramKey, postString));
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			// A new client is built on every call, so connection state is not reused; only cookies
			// carry over, through the static field. The same timeout value is used for both
			// connecting and reading.
			DefaultHttpClient newhttpClient = new DefaultHttpClient();
			newhttpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT,
					AppHelper.LongTime);
			newhttpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, AppHelper.LongTime);
			// Reusing the saved store sends cookies from the last successful POST, which keeps a
			// server session across calls.
			if (cookieStore != null) {
				newhttpClient.setCookieStore(cookieStore);
			}
			HttpResponse httpResponse = newhttpClient.execute(httpRequest);
			int responsestatuscode = httpResponse.getStatusLine()
					.getStatusCode();
			String result;
			// The body is decoded before the cookie store is saved, so the saved store reflects
			// this response.
			if (responsestatuscode == 200) {
				result = receiveJsonString(httpResponse);
				cookieStore = newhttpClient.getCookieStore();
				m_response.IsError = false;
				m_response.IsOk = true;
				m_response.ResponseText = result;
			} else if (responsestatuscode == 404) {
				m_response.IsError = true;
				m_response.IsOk = false;
				Log.v("warning", "404:page not found.");
				m_response.ErrMsg = "不存在此服务,请检查服务器地址配置";
			} else {
				m_response.IsError = true;
				m_response.IsOk = false;
				Log.v("error", "error,responsestatuscode:" + responsestatuscode);
				m_response.ErrMsg = "服务异常";
			}
		} catch (SocketTimeoutException se) {
			se.printStackTrace();
			Log.v("error", "ClientProtocolException:" + se.toString());
			m_response.IsError = true;
			m_response.IsOk = false;
			m_response.ErrMsg = "连接异常:未能连接到服务器";
		} catch (IOException e) {
			e.printStackTrace();
			Log.v("error", "ClientProtocolException:" + e.toString());
			m_response.IsError = true;
			m_response.IsOk = false;
			m_response.ErrMsg = "异常:服务器未能提供服务";
		}
		return m_response;
	}

	/**
	 * Same flow as the single-field overload, but the caller supplies all form pairs. A null list
	 * sends an empty POST.
	 */
	public static WebHelperResponse postData(String pathUrl,
			List<NameValuePair> params) {
		// 执行post请求,返回 请求返回值
		WebHelperResponse m_response = new WebHelperResponse();
		m_response.IsOk = false;
		m_response.IsError = false;
		try {
			HttpPost httpRequest = new HttpPost(pathUrl);
			if (params != null) {
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			DefaultHttpClient newhttpClient = new DefaultHttpClient();
			newhttpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT,
					AppHelper.LongTime);
			newhttpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, AppHelper.LongTime);
			if (cookieStore != null) {
				newhttpClient.setCookieStore(cookieStore);
			}
			HttpResponse httpResponse = newhttpClient.execute(httpRequest);
			int responsestatuscode = httpResponse.getStatusLine()
					.getStatusCode();
			String result;
			if (responsestatuscode == 200) {
				result = receiveJsonString(httpResponse);
				cookieStore = newhttpClient.getCookieStore();
				m_response.IsError = false;
				m_response.IsOk = true;
				m_response.ResponseText = result;
			} else if (responsestatuscode == 404) {
				m_response.IsError = true;
				m_response.IsOk = false;
				Log.v("warning", "404:page not found.");
				m_response.ErrMsg = "不存在此服务,请检查服务器地址配置";
			} else {
				m_response.IsError = true;
				m_response.IsOk = false;
				Log.v("error", "error,responsestatuscode:" + responsestatuscode);
				m_response.ErrMsg = "服务出错";
			}
		} catch (SocketTimeoutException se) {
			Log.v("error", "ClientProtocolException:" + se.toString());
			se.printStackTrace();
			m_response.IsError = true;
			m_response.IsOk = false;
			m_response.ErrMsg = "连接错误:未能连接到服务器!";
		} catch (IOException e) {
			e.printStackTrace();
			Log.v("error", "ClientProtocolException:" + e.toString());
			m_response.IsError = true;
			m_response.IsOk = false;
			m_response.ErrMsg = "错误:服务器未能提供服务!";
		}
		return m_response;
	}

	/**
	 * post方式提交表单(https,httpClient4 ssl支持)
	 */
	public static WebHelperResponse postSSLData(String pathUrl,
			List<NameValuePair> params) {
		// The flow matches postData with a parameter list. The only difference is that the client
		// comes from HttpClientEx.getNewHttpClient, with the same timeouts and shared cookies
		// applied.
		WebHelperResponse m_response = new WebHelperResponse();
		m_response.IsOk = false;
		m_response.IsError = false;
		try {
			HttpPost httpRequest = new HttpPost(pathUrl);

			if (params != null) {
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}

			DefaultHttpClient newhttpClient = HttpClientEx.getNewHttpClient();
			newhttpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT,
					AppHelper.LongTime);
			newhttpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, AppHelper.LongTime);
			if (cookieStore != null) {
				newhttpClient.setCookieStore(cookieStore);
			}
			HttpResponse httpResponse = newhttpClient.execute(httpRequest);
			int responsestatuscode = httpResponse.getStatusLine()
					.getStatusCode();
			String result;
			if (responsestatuscode == 200) {// 200
				result = receiveJsonString(httpResponse);
				cookieStore = newhttpClient.getCookieStore();
				m_response.IsError = false;
				m_response.IsOk = true;
				m_response.ResponseText = result;
			} else if (responsestatuscode == 404) {
				m_response.IsError = true;
				m_response.IsOk = false;
				Log.v("warning", "404:page not found.");
				m_response.ErrMsg = "不存在此服务,请检查服务器地址配置";
			} else {
				m_response.IsError = true;
				m_response.IsOk = false;
				Log.v("error", "error,responsestatuscode:" + responsestatuscode);
				m_response.ErrMsg = "服务出错";
			}
		} catch (SocketTimeoutException se) {
			se.printStackTrace();
			Log.v("error", "ClientProtocolException:" + se.toString());
			m_response.IsError = true;
			m_response.IsOk = false;
			m_response.ErrMsg = "连接错误:未能连接到服务器!";
		} catch (IOException e) {
			e.printStackTrace();
			Log.v("error", "ClientProtocolException:" + e.toString());
			m_response.IsError = true;
			m_response.IsOk = false;
			m_response.ErrMsg = "错误:服务器未能提供服务!";
		}
		return m_response;
	}

	/**
	 * The GET builds its own client without timeouts or the shared cookies, and reads the body
	 * with EntityUtils rather than receiveJsonString. Because of that, gzip bodies are not
	 * unpacked here, and any exception becomes an error response.
	 */
	public static WebHelperResponse getData(String pathurl) {
		WebHelperResponse m_response = new WebHelperResponse();
		HttpGet httpRequest = new HttpGet(pathurl);
		String strResult;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			int responsestatuscode = httpResponse.getStatusLine()
					.getStatusCode();
			if (responsestatuscode == 200) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
				m_response.IsError = false;
				m_response.IsOk = true;
				m_response.ResponseText = strResult;
			} else {
				m_response.IsError = true;
				m_response.IsOk = false;
				System.out.println("error,responsestatuscode:"
						+ responsestatuscode);
				m_response.ErrMsg = "服务出错";
			}
		} catch (Exception e) {
			e.printStackTrace();
			m_response.IsError = true;
			m_response.IsOk = false;
			m_response.ErrMsg = "错误:服务器未能提供服务!";
		}
		return m_response;
	}

	/**
	 * Combines two bytes big-endian. For 0x1f, 0x8b this gives 0x1f00 | 0x8b = 0x1f8b. The & binds
	 * before |, so only the second byte is masked, and a first byte of 0x80 or more yields a
	 * negative value.
	 */
	private static int getShort(byte[] data) {
		return (data[0] << 8) | data[1] & 0xff;
	}

	/**
	 * Returns the response body as text, gunzipping it when it starts with the gzip magic bytes.
	 * On failure it returns a small JSON-like error string instead of throwing.
	 */
	public static String receiveJsonString(HttpResponse response) {
		BufferedInputStream bis = null;
		InputStreamReader reader = null;
		String jsonString = null;
		try {
			InputStream is = response.getEntity().getContent();
			bis = new BufferedInputStream(is);
			// Marking before the peek lets reset rewind, so the gzip decoder or the plain reader
			// still sees the two header bytes.
			bis.mark(2);
			// 取前两个字节
			byte[] header2 = new byte[2];
			int result = bis.read(header2);
			bis.reset();
			int headerData = getShort(header2);// 前两个字节组成的值

			// An empty body gives result -1 and is read as plain text, producing an empty string.
			// A one-byte body leaves the second header byte at 0, so it cannot match.
			if (result != -1 && headerData == 0x1f8b) { // gzip压缩的判断
				is = new GZIPInputStream(bis);
			} else {
				is = bis;
			}
			// 判断过前两个字节之后进行json解析
			reader = new InputStreamReader(is, "utf-8");
			// The body is read as UTF-8 in 100-char chunks until read returns -1 at end of stream.
			char[] data = new char[100];
			int readSize;
			StringBuffer sb = new StringBuffer();
			while ((readSize = reader.read(data)) > 0) {
				sb.append(data, 0, readSize);
			}
			jsonString = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Some exceptions, such as a truncated gzip header, have no message to log.
			Log.v("error", String.valueOf(e.getMessage()));
			// A null message is concatenated as the text "null".
			jsonString = "{success:'false',message:'" + e.getMessage() + "'}";
		} finally {
			// Both wrappers are closed; a failure while closing is only printed and does not
			// change the returned string.
			try {
				if (bis != null) {
					bis.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return jsonString;
	}

	public static class MyHostnameVerifier implements HostnameVerifier {
		/*
		 * verify 交由系统默认的主机名校验
		 */
		@Override
		public boolean verify(String s, SSLSession sslsession) {
			// Delegates to the verifier the platform had before GetSSLHttps replaced the default,
			// so host names are still checked against the certificate.
			return PLATFORM_HOSTNAME_VERIFIER.verify(s, sslsession);
		}
	}
}
