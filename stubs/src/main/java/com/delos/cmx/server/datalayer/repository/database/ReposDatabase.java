/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 */
package com.delos.cmx.server.datalayer.repository.database;

import java.io.Serializable;

/**
 * A database registered in the hub: the master database or an ORS.
 */
public class ReposDatabase implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String databaseId;
	private final String schemaName;
	private final boolean masterDatabase;

	public ReposDatabase(String databaseId, String schemaName, boolean masterDatabase) {
		this.databaseId = databaseId;
		this.schemaName = schemaName;
		this.masterDatabase = masterDatabase;
	}

	public String getDatabaseId() {
		return databaseId;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public boolean isMasterDatabase() {
		return masterDatabase;
	}
}
