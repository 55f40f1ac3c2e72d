/*
 * Holds one user's profile as plain string fields; each setter stores its argument as given and
 * each getter returns it unchanged, with no checks or defaults, so a field never set reads null.
 */
package com.dormedor.ev1886.user;

/**
 * 个人资料
 */
public class UserInfo {
	private String logid;
	private String name;
	private String phone;
	private String email;
	private String addr;
	private String certno;
	private String qq;

	public void setLogid(String logid) {
		this.logid = logid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public String getCertno() {
		return certno;
	}

	public void setCertno(String certno) {
		this.certno = certno;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}
}
