/*
 * Checks phone input: 11 digits, starting 1, second digit 3–9.
 */
package com.dormedor.ev1886.utils;

/**
 * Input checks.
 */
public class Validate {

	/**
	 * 11 位大陆手机号
	 */
	public static boolean checkMobile(String mobile) {
		return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
	}
}
