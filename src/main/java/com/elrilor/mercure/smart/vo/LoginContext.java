package com.elrilor.mercure.smart.vo;

/**
 * One stored login: server address, user name, password ("" when not remembered) and the time of
 * the login in milliseconds. The natural order puts the most recent login first.
 */
public class LoginContext implements Comparable<LoginContext> {

	private int id;
	private String address;
	private String username;
	private String password;
	private long timestamp;

	public LoginContext(int id, String address, String username, String password, long timestamp) {
		this.id = id;
		this.address = address;
		this.username = username;
		this.password = password;
		this.timestamp = timestamp;
	}

	public int getId() {
		return id;
	}

	public String getAddress() {
		return address;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public int compareTo(LoginContext another) {
		return Long.compare(another.timestamp, this.timestamp);
	}
}
