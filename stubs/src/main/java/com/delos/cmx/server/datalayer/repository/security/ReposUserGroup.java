/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 */
package com.delos.cmx.server.datalayer.repository.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user group of an ORS with its users.
 */
public class ReposUserGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<ReposUser> users = new ArrayList<ReposUser>();

	public ReposUserGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<ReposUser> getUsers() {
		return users;
	}

	public void addUsers(List<ReposUser> newUsers) {
		users.addAll(new ArrayList<ReposUser>(newUsers));
	}

	/** A copy is removed, so the group's own list may be given. */
	public void removeUsers(List<ReposUser> oldUsers) {
		users.removeAll(new ArrayList<ReposUser>(oldUsers));
	}
}
