/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 */
package com.delos.cmx.server.datalayer.repository.security;

import java.io.Serializable;

public class ReposSamRole implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public ReposSamRole(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
