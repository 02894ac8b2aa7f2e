/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 */
package com.delos.cmx.server.admin;

import java.io.Serializable;

/**
 * Who holds the lock of a database, and until when.
 */
public class LockInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String consoleId;
	private final long expiresAt;

	public LockInformation(String consoleId, long expiresAt) {
		this.consoleId = consoleId;
		this.expiresAt = expiresAt;
	}

	public String getConsoleId() {
		return consoleId;
	}

	public long getExpiresAt() {
		return expiresAt;
	}
}
