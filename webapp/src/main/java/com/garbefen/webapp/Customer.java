/*
 * Mutable bean with a name, an age and a referrer of the same type, so instances can form a chain;
 * it has only getters and setters.
 */
package com.garbefen.webapp;

/**
 * WsKesbServlet请求中的bean参数，referrer为嵌套的bean
 */
public class Customer {
	private String name;
	/**
	 * Integer rather than int, so an absent age stays null.
	 */
	private Integer age;
	/**
	 * May be null; it ends the referrer chain.
	 */
	private Customer referrer;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public Customer getReferrer() {
		return referrer;
	}

	public void setReferrer(Customer referrer) {
		this.referrer = referrer;
	}
}
