/*
 * Carries the outcome of one request: IsOk with the body in ResponseText on success, otherwise
 * ErrMsg, which callers log or show as a toast.
 */
package com.dormedor.ev1886.common;

/**
 * The result of a WebHepler call.
 */
public class WebHelperResponse {
	public boolean IsOk = false;
	public boolean IsError = false;
	public String ResponseText = "";
	public String ErrMsg = "";
}
