package com.gallatia.base;

/**
 * One name offered in a spinner (MyAdapter).
 */
public class Person {
	private String name;

	public Person(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
