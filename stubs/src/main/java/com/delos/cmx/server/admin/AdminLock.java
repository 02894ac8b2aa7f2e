/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 */
package com.delos.cmx.server.admin;

import com.delos.cmx.server.datalayer.ConnectionData;
import com.delos.cmx.server.datalayer.repository.ReposException;

/**
 * Write lock on the database of a connection.
 */
public interface AdminLock {

	/** Returns null when the caller gets the lock, else the lock another console id holds. */
	LockInformation acquireLock(ConnectionData conn, String clientIp, String consoleId, long lockPeriod,
			boolean force) throws ReposException;

	void releaseLock(ConnectionData conn, String clientIp, String consoleId) throws ReposException;
}
