/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 */
package com.delos.cmx.server.datalayer;

import java.io.Serializable;

/**
 * A login to one database of the hub: the master database or an ORS.
 */
public class ConnectionData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String username;
	private final String databaseId;
	private final String databaseName;
	private final String connectionUrl;

	public ConnectionData(String username, String databaseId, String databaseName, String connectionUrl) {
		this.username = username;
		this.databaseId = databaseId;
		this.databaseName = databaseName;
		this.connectionUrl = connectionUrl;
	}

	public String getUsername() {
		return username;
	}

	public String getDatabaseId() {
		return databaseId;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	public boolean getHasWriteLock() {
		return false;
	}
}
