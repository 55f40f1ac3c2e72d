/*
 * Posts form requests to the app's server through WebHepler, using the session that login leaves,
 * so callers must log in first. Every response is parsed as a JSON object. startCharge and
 * newestTrade build on post to create a trade and read one back.
 */
package com.dormedor.ev1886.charge;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.WebHepler;

/** Calls on the stand-in server in the logged-in user's session, to set up and read back trades. */
class ServerCalls {
	static final String STAKE = "1101000100000001";

	/**
	 * keyValues alternates key and value. An odd count throws ArrayIndexOutOfBoundsException when
	 * reading the last key's value.
	 */
	static JSONObject post(String path, String... keyValues) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
		}
		return new JSONObject(WebHepler.postData(AppHelper.HTTPRUL + path, params).ResponseText);
	}

	/** Starts a charge on the idle quick stake and polls the monitor; returns the trade number. */
	static String startCharge(int polls) throws Exception {
		// The new trade number is read from the data object of the start response.
		String tradeno = post("a/app/trade/startchg", "stakeno", STAKE, "chargeAddress", "")
				.getJSONObject("data").getString("tradeno");
		// Each iteration posts one monitor request for the trade, in order. With 0, no monitor
		// request is sent.
		for (int i = 0; i < polls; i++) {
			post("a/app/trade/monitor", "tradeno", tradeno, "stakeno", STAKE);
		}
		return tradeno;
	}

	/** The user's newest trade as a/app/trade/tradelist gives it. */
	static JSONObject newestTrade() throws Exception {
		// Takes entry 0 of the first page as the newest trade. It throws if the user has no
		// trades.
		return post("a/app/trade/tradelist", "pageNo", "1", "pageSize", "10").getJSONArray("data").getJSONObject(0);
	}
}
