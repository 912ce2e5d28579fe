package com.gallatia.sdk.contact;

import java.util.List;

/**
 * A contact read back from the exported sheet: name, phone numbers (the first is the mobile) and
 * email.
 */
public class Linkman {
	private String name;
	private List<String> phones;
	private String email;

	public Linkman(String name, List<String> phones, String email) {
		this.name = name;
		this.phones = phones;
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public List<String> getPhones() {
		return phones;
	}

	public String getEmail() {
		return email;
	}
}
