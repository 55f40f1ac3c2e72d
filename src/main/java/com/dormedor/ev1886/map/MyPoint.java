/*
 * Serializable value object holding two positions, a current one and a target one, each stored as
 * an int latitude, an int longitude and an address string. Every field has a plain getter and
 * setter with no checks.
 */
package com.dormedor.ev1886.map;

import java.io.Serializable;

public class MyPoint implements Serializable{
	/**
	 * Serialized instances stay compatible only while this value is unchanged.
	 */
	private static final long serialVersionUID = -8659591813616431344L;
	private int curLat;
	private int curLong;
	private String curAddr;
	private int targetLat;
	private int targetLong;
	private String targetAddr;
	
	public int getCurLat() {
		return curLat;
	}
	public void setCurLat(int curLat) {
		this.curLat = curLat;
	}
	public int getCurLong() {
		return curLong;
	}
	public void setCurLong(int curLong) {
		this.curLong = curLong;
	}
	public String getCurAddr() {
		return curAddr;
	}
	public void setCurAddr(String curAddr) {
		this.curAddr = curAddr;
	}
	public int getTargetLat() {
		return targetLat;
	}
	public void setTargetLat(int targetLat) {
		this.targetLat = targetLat;
	}
	public int getTargetLong() {
		return targetLong;
	}
	public void setTargetLong(int targetLong) {
		this.targetLong = targetLong;
	}
	public String getTargetAddr() {
		return targetAddr;
	}
	public void setTargetAddr(String targetAddr) {
		this.targetAddr = targetAddr;
	}
	
}
