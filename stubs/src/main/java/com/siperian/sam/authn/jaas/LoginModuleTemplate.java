/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 */
package com.siperian.sam.authn.jaas;

import java.io.Serializable;

/**
 * A template from which a JAAS login module is added.
 */
public class LoginModuleTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String loginModuleClassName;

	public LoginModuleTemplate(String name, String loginModuleClassName) {
		this.name = name;
		this.loginModuleClassName = loginModuleClassName;
	}

	public String getName() {
		return name;
	}

	public String getLoginModuleClassName() {
		return loginModuleClassName;
	}
}
