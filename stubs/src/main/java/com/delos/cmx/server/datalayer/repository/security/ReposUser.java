/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 */
package com.delos.cmx.server.datalayer.repository.security;

import com.delos.cmx.server.datalayer.repository.database.ReposDatabase;

import java.io.Serializable;

/**
 * A hub user. Two users are equal when their user names are.
 */
public class ReposUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String primaryKey;
	private String userName;
	private String password;
	private String firstName;
	private String middleName;
	private String lastName;
	private String emailAddress;
	private ReposDatabase defaultDatabase;
	private boolean externallyAuthenticated;
	private boolean privatePasswordPolicyEnabled = true;
	private boolean administrator;

	public static ReposUser createUser(String userName, String password) {
		ReposUser user = new ReposUser();
		user.userName = userName;
		user.password = password;
		return user;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public void setFullName(String firstName, String middleName, String lastName) {
		this.firstName = firstName;
		this.middleName = middleName;
		this.lastName = lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public ReposDatabase getDefaultDatabase() {
		return defaultDatabase;
	}

	public void setDefaultDatabase(ReposDatabase defaultDatabase) {
		this.defaultDatabase = defaultDatabase;
	}

	public boolean isExternallyAuthenticated() {
		return externallyAuthenticated;
	}

	public void setExternallyAuthenticated(boolean externallyAuthenticated) {
		this.externallyAuthenticated = externallyAuthenticated;
	}

	public void setPrivatePasswordPolicyEnabled(boolean privatePasswordPolicyEnabled) {
		this.privatePasswordPolicyEnabled = privatePasswordPolicyEnabled;
	}

	public boolean isAdministrator() {
		return administrator;
	}

	public void setAsAdministrator(boolean administrator) {
		this.administrator = administrator;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ReposUser && String.valueOf(userName).equals(String.valueOf(((ReposUser) other).userName));
	}

	@Override
	public int hashCode() {
		return String.valueOf(userName).hashCode();
	}
}
