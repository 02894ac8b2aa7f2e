/*
 * Stand-in for the hub's client API (no registry serves it): only the members the tools call.
 */
package com.delos.cmx.server.admin;

import com.delos.cmx.server.datalayer.ConnectionData;
import com.delos.cmx.server.datalayer.repository.ReposException;
import com.delos.cmx.server.datalayer.repository.database.ReposDatabase;
import com.delos.cmx.server.datalayer.repository.security.AccessException;
import com.delos.cmx.server.datalayer.repository.security.ReposUser;

import java.util.List;
import java.util.Properties;

/**
 * Login and user administration bean of the hub. Results that carry data come back in a Result.
 */
public interface AdminLogin {

	/** Logs in to the master database; a wrong user or encrypted password throws AccessException. */
	ConnectionData loginUser(String username, String encryptedPassword) throws AccessException;

	ConnectionData loginToDatabase(ConnectionData conn, ReposDatabase database) throws AccessException;

	/** Result data: a Map of database id to ReposDatabase, master included. */
	Result getAllDatabases(ConnectionData conn) throws AccessException;

	/** Result data: a Boolean, the name compared without regard to case. */
	Result doesUserNameExist(ConnectionData conn, String username) throws ReposException, AccessException;

	/** Result data: the stored ReposUser with its primary key. */
	Result commitUser(ConnectionData conn, ReposUser user) throws ReposException, AccessException;

	/** Result data: a List of ReposUser. */
	Result getUsers(ConnectionData conn) throws ReposException, AccessException;

	void deleteUser(ConnectionData conn, ReposUser user) throws ReposException, AccessException;

	void assignUsersToDatabases(ConnectionData conn, List<ReposUser> users, List<ReposDatabase> databases)
			throws ReposException, AccessException;

	void unassignUsersFromDatabases(ConnectionData conn, List<ReposUser> users, List<ReposDatabase> databases)
			throws ReposException, AccessException;

	/** Result data: a Boolean. */
	Result isUserInDatabase(ConnectionData conn, ReposDatabase database, ReposUser user)
			throws ReposException, AccessException;

	/** Result data: a List of ReposUser. */
	Result getUsersInDatabase(ConnectionData conn, ReposDatabase database) throws ReposException, AccessException;

	Properties getLicenseProperties();

	Properties getServerProperties();

	void logout(ConnectionData conn);
}
