/*
 * Builds the pieces of a WeChat app-pay request: a nonce, a Unix timestamp in seconds, and an MD5
 * signature over the parameters followed by the key that PropUtils supplies.
 */
package com.dormedor.ev1886.pay.wechat;

import com.dormedor.ev1886.utils.PropUtils;

import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;

/**
 * 微信APP支付工具：随机串、时间戳和签名
 */
public class WechatUtil {

	public static String genNonceStr() {
		Random random = new Random();
		// The nonce is the 32-character hex MD5 of a number from 0 to 9999.
		return md5(String.valueOf(random.nextInt(10000)));
	}

	public static long genTimeStamp() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * k=v&k=v&...&key=API密钥，MD5后转大写；参数须已按名称升序排列。
	 */
	public static String genAppSign(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : params) {
			// Values are appended as given, without URL encoding, and every pair ends in &, so the
			// key follows directly.
			sb.append(pair.getName()).append('=').append(pair.getValue()).append('&');
		}
		sb.append("key=").append(PropUtils.getProperty("wechat_api_key"));
		return md5(sb.toString()).toUpperCase();
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masked and zero-padded, so each byte gives exactly two lowercase hex digits; for
				// example, -1 becomes ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException("MD5 failed: " + e.getMessage(), e);
		}
	}
}
