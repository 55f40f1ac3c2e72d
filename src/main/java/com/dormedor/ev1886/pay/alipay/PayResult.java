/*
 * Extracts resultStatus and result from the raw pay string once, in the constructor; the getters
 * then search the stored result for single keys. A null input leaves every getter returning null.
 */
package com.dormedor.ev1886.pay.alipay;

/**
 * 支付宝支付结果：parses resultStatus={..};memo={..};result={k="v"&k="v"&..}
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		resultStatus = getValue(rawResult, "resultStatus");
		result = getValue(rawResult, "result");
	}

	public String getResultStatus() {
		return resultStatus;
	}

	/**
	 * success="..." of the result part, without quotes.
	 */
	public String getSuccess() {
		return getResultItem("success");
	}

	/**
	 * total_fee="..." of the result part, without quotes.
	 */
	public String getTotal_fee() {
		return getResultItem("total_fee");
	}

	private static String getValue(String content, String key) {
		String prefix = key + "={";
		int start = content.indexOf(prefix);
		if (start < 0) {
			return null;
		}
		start += prefix.length();
		// The value ends at the first "};" after the key; if there is none, the last "}" is used,
		// so result={a="1"} yields a="1".
		int end = content.indexOf("};", start);
		if (end < 0) {
			end = content.lastIndexOf("}");
		}
		return end < start ? null : content.substring(start, end);
	}

	private String getResultItem(String key) {
		if (result == null) {
			return null;
		}
		for (String pair : result.split("&")) {
			int pos = pair.indexOf('=');
			// pos > 0 skips pairs that have no name, and the first pair whose name matches wins.
			if (pos > 0 && pair.substring(0, pos).equals(key)) {
				String value = pair.substring(pos + 1);
				// Strips one pair of surrounding quotes, so "9.00" in quotes becomes 9.00; a
				// single lone quote is left as it is.
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}
}
