/*
 * Small static helpers for null-or-empty checks, reading JSON fields without failing on absent or
 * null values, and formatting money and distances as display text.
 */
package com.dormedor.ev1886.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text helpers.
 */
public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 取 JSON 字段的文本；字段不存在或为 null 时返回 ""
	 */
	public static String getString(JSONObject o, String key) throws JSONException {
		if (!o.has(key) || o.isNull(key)) {
			return "";
		}
		return o.getString(key);
	}

	/**
	 * 保留两位小数（如 "12.5" → "12.50"）；不是数字时返回 "0.00"
	 */
	public static String formatDec(String str) {
		if (str == null) {
			return "0.00";
		}
		try {
			// Trim, then round half up to two places: "2.345" gives "2.35", "1E+3" gives "1000.00"
			// because toPlainString writes no exponent, and "abc" throws NumberFormatException,
			// caught below.
			return new BigDecimal(str.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
		} catch (RuntimeException e) {
			return "0.00";
		}
	}

	/**
	 * 米转换成公里：不足 1000 米显示 "<n>米"，否则 "<x.x>公里"
	 */
	public static String mile2km(double metres) {
		if (metres < 1000) {
			// The cast truncates: 999.9 gives "999米".
			return (int) metres + "米";
		}
		// Locale.US keeps the point as separator; the default half-even rounding turns 1250 into
		// "1.2公里" and 1260 into "1.3公里".
		DecimalFormat df = new DecimalFormat("######0.0", DecimalFormatSymbols.getInstance(Locale.US));
		return df.format(metres / 1000.0) + "公里";
	}
}
