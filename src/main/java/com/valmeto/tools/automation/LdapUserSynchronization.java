/*
 * Reads the LDAP groups listed in the properties, collects their member users, and mirrors them
 * into MDM ORS databases as externally authenticated users with mapped roles. main parses the
 * command line into the static argsMap and then calls process, which builds orsRoleUsersMap (per
 * databaseId, each role with its users). convertMapRoleUsersToMapUserRoles inverts that into
 * orsUserRolesMap (per databaseId, each user with its roles). SynchronizeUsers then walks each
 * databaseId: it locks the ORS, optionally unassigns external users, creates missing hub users,
 * assigns them and updates their roles, refreshes the cache and releases the lock. Every step
 * writes the shared static startTime and endTime fields to log its own duration.
 */
package com.valmeto.tools.automation;

import com.delos.cmx.server.Initialization;
import com.delos.cmx.server.InitializationException;
import com.delos.cmx.server.admin.AdminLock;
import com.delos.cmx.server.admin.AdminLogin;
import com.delos.cmx.server.admin.LockInformation;
import com.delos.cmx.server.admin.Result;
import com.delos.cmx.server.admin.security.AdminDataSecurity;
import com.delos.cmx.server.datalayer.ConnectionData;
import com.delos.cmx.server.datalayer.repository.ReposException;
import com.delos.cmx.server.datalayer.repository.database.ReposDatabase;
import com.delos.cmx.server.datalayer.repository.security.AccessException;
import com.delos.cmx.server.datalayer.repository.security.ReposSamRole;
import com.delos.cmx.server.datalayer.repository.security.ReposUser;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.ejb.CreateException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class LdapUserSynchronization {

	private static final Logger log = Logger.getLogger(LdapUserSynchronization.class.getName());
	/**
	 * Lock duration passed to acquireLock: 10 * 60 * 1000 = 600000 ms.
	 */
	private static final long lockPeriod = 10 * 60 * 1000L;	// 10 min lock
	/**
	 * Filled only by process, one list per ORS databaseId. An LDAP role whose member attribute is
	 * null or empty still adds an entry, so that ORS is still visited. An LDAP role that is not
	 * found adds nothing.
	 */
	private Map<String, List<RoleUsers>> orsRoleUsersMap = new HashMap<String, List<RoleUsers>>();	// map must contain an entry for every managed ORS (databaseId)
	/**
	 * Rebuilt from orsRoleUsersMap by convertMapRoleUsersToMapUserRoles. Its key set drives the
	 * ORS loop in SynchronizeUsers, and populateUsersAndRoles reads it per databaseId.
	 */
	private static Map<String, List<UserRoles>> orsUserRolesMap = new HashMap<String, List<UserRoles>>(); // map must contain an entry for every managed ORS (databaseId)
	/**
	 * LDAP details keyed by LDAP username, filled in process and read by getHubUser when it
	 * creates a hub user. A later put for the same username replaces the earlier entry.
	 */
	private static Map<String, LdapUser> userMap = new HashMap<String, LdapUser>();

	/**
	 * Filled by main. unassignAllUsers reads this static field directly; the other methods receive
	 * the map as a parameter.
	 */
	private static Map<String, String> argsMap = new HashMap<String, String>();

	/**
	 * Shared by every method for timing, so each timed call overwrites the values left by the one
	 * before it.
	 */
	private static long startTime = 0;
	private static long endTime = 0;

	/**
	 * One MDM role in one ORS with the LDAP usernames mapped to it; built in process.
	 */
	private class RoleUsers {
		String rolename;
		List<String> users;
	}

	/**
	 * Inverse of RoleUsers: one username with every MDM role it receives in one ORS.
	 */
	private class UserRoles {
		String username;
		List<String> roles;
	}

	// for debugging
	private void printAllRoleUsers() {
		// The whole dump is skipped unless debug logging is enabled, so it costs nothing at other
		// log levels.
		if (log.isDebugEnabled()) {
			Set<String> databaseIdSet = orsRoleUsersMap.keySet();

			log.debug("\tdatabaseId\tRole\t\tUser");
			log.debug("------------------------------------------------");
			for (String databaseId : databaseIdSet) {
				log.debug("");
				log.debug("\t" + databaseId);
				for (RoleUsers roleUsers : orsRoleUsersMap.get(databaseId)) {
					log.debug("\t\t\t" + roleUsers.rolename);
					for (String username : roleUsers.users) {
						log.debug("\t\t\t\t\t" + username);
					}
				}
			}
			log.debug("------------------------------------------------");
		}
	}

	// for debugging
	private void printAllUserRoles() {
		if (log.isDebugEnabled()) {
			Set<String> databaseIdSet = orsUserRolesMap.keySet();
			log.debug("\tdatabaseId\tUser\t\tRole");
			log.debug("------------------------------------------------");
			for (String databaseId : databaseIdSet) {
				log.debug("");
				log.debug("\t" + databaseId);
				for (UserRoles userRoles : orsUserRolesMap.get(databaseId)) {
					log.debug("\t\t\t" + userRoles.username);
					for (String rolename : userRoles.roles) {
						log.debug("\t\t\t\t\t" + rolename);
					}
				}
			}
			log.debug("------------------------------------------------");
		}
	}

	/**
	 * Turns role→users into user→roles for each databaseId. For example, R1:[a,b] and R2:[b] give
	 * a:[R1] and b:[R1,R2]. It must run after process has filled orsRoleUsersMap and before
	 * SynchronizeUsers reads orsUserRolesMap.
	 */
	private void convertMapRoleUsersToMapUserRoles() {
		Set<String> databaseIdSet = orsRoleUsersMap.keySet();
		for (String databaseId : databaseIdSet) {
			List<UserRoles> userRolesList = new ArrayList<UserRoles>();
			// A fresh list is stored for each databaseId, so a second call replaces the previous
			// result instead of adding to it.
			orsUserRolesMap.put(databaseId, userRolesList);
			for (RoleUsers roleUsers : orsRoleUsersMap.get(databaseId)) {
				String rolename = roleUsers.rolename;
				for (String username : roleUsers.users) {
					// check to see if the map contains this user
					UserRoles userRoles = null;
					// Linear search with case-sensitive equals. Names that differ only in case
					// become separate entries, and a user listed twice under one role gets that
					// role twice.
					for (UserRoles uRole : userRolesList) {
						if (uRole.username.equals(username)) {
							userRoles = uRole;
							break;
						}
					}
					if (userRoles != null) {
						userRoles.roles.add(rolename);
					} else {
						userRoles = new UserRoles();
						userRoles.username = username;
						userRoles.roles = new ArrayList<String>();
						userRoles.roles.add(rolename);
						userRolesList.add(userRoles);
					}
				}
			}
		}

		// Both views are dumped only at debug level, after the conversion is complete.
		printAllRoleUsers();
		printAllUserRoles();
	}

	/**
	 * Requires a non-empty databaseList, because the users are read from element 0 while the
	 * unassignment covers every database in the list. SynchronizeUsers passes a one-element list.
	 */
	public static void unassignAllUsers(AdminLogin adminLogin, ConnectionData conn, List<ReposDatabase> databaseList)
			throws ReposException, AccessException, java.rmi.RemoteException {
		/**
		 * Unassigns the externally authenticated users of the first database in the list (all of them, or only the
		 * '-u' user) from the given databases. The native user "admin" is skipped.
		 */

		List<ReposUser> reposUserList = new ArrayList<ReposUser>();

		startTime = System.currentTimeMillis();

		Result result = adminLogin.getUsersInDatabase(conn, databaseList.get(0));
		endTime = System.currentTimeMillis();
		log.debug("Called AdminLogin.getUsersInDatabase ejb in " + (endTime - startTime) + " ms.");

		for (ReposUser user : (List<ReposUser>) result.getResultData()) {
			if (user.getUserName().equalsIgnoreCase("admin")) {
				continue;
			}
			if (!user.isExternallyAuthenticated()) {
				continue;
			}
			// Exactly one of the two operation checks is true for any argsMap. In multi mode every
			// external user is collected; in single mode only the '-u' user is, matched ignoring
			// case.
			if (isMultiUserOperation(argsMap)) {
				reposUserList.add(user);
			}
			if (isSingleUserOperation(argsMap)) {
				if (user.getUserName().equalsIgnoreCase(argsMap.get("-u"))) {
					reposUserList.add(user);
				}
			}
		}

		startTime = System.currentTimeMillis();
		// Sends one batch call for all collected users. When nothing matched, the list passed is
		// empty.
		adminLogin.unassignUsersFromDatabases(conn, reposUserList, databaseList);
		endTime = System.currentTimeMillis();
		log.debug("Called AdminLogin.unassignUsersFromDatabases ejb in " + (endTime - startTime) + " ms.");
	}

	/**
	 * Returns the hub user with this name, creating and committing it as an external user when it
	 * does not exist yet. Lookups ignore case. userMap supplies the name and email; argsMap
	 * supplies only the '-admin' flag.
	 */
	public static ReposUser getHubUser(ConnectionData sysConn, AdminLogin adminLogin, String username,
			Map<String, LdapUser> userMap, Map<String, String> argsMap) throws RemoteException, NamingException,
			CreateException, AccessException, ReposException, InitializationException {
		ReposUser reposUser = null;

		startTime = System.currentTimeMillis();
		Result result = adminLogin.doesUserNameExist(sysConn, username);
		endTime = System.currentTimeMillis();
		log.debug("Called AdminLogin.doesUserNameExist ejb to check if user '" + username
				+ "' already exists in the Hub in " + (endTime - startTime) + " ms.");

		// The result data is unboxed as a Boolean, so it must be non-null.
		boolean isUserRegistered = (Boolean) result.getResultData();
		// if user exist in the Hub, get ReposUser object
		if (isUserRegistered) {
			log.debug("Username: '" + username + "' exists in HUB, retrieving reposUser with username string.");

			startTime = System.currentTimeMillis();
			result = adminLogin.getUsers(sysConn);
			endTime = System.currentTimeMillis();
			log.debug("Got all users from '" + sysConn.getDatabaseId() + "' in " + (endTime - startTime) + " ms.");

			List<ReposUser> reposUsers = (List<ReposUser>) result.getResultData();
			// Fetches every hub user and keeps the first whose name matches ignoring case. If none
			// matches, the method returns null.
			for (ReposUser user : reposUsers) {
				if (user.getUserName().equalsIgnoreCase(username)) {
					reposUser = user;
					log.debug("Retrieved reposUser from the HUB with username string:" + reposUser.getUserName());
					break;
				}
			}
		} else {
			// create and commit user to the Hub. Mark the user as external.
			log.debug("Username: '" + username
					+ "' does not exist in HUB, creating as external user with ldap info.");

			reposUser = ReposUser.createUser(username, "");
			LdapUser ldapUser = userMap.get(username);
			// With no LDAP entry for this name, the user is created without a full name or email.
			if (ldapUser != null) {
				log.debug("Username: '" + username + "' found in ldap map, creating reposUser from ldap info in map.");
				// Each part of the name is cut to the database column limit before it is set: 30,
				// 30 and 50 characters.
				reposUser.setFullName(CreateUsers.substringAndTrim(ldapUser.firstName, 30),	// limit length of string to 30
						CreateUsers.substringAndTrim(ldapUser.middleName, 30),	// limit length of string to 30
						CreateUsers.substringAndTrim(ldapUser.lastName, 50));	// limit length of string to 50
				reposUser.setEmailAddress(ldapUser.email);
			}
			reposUser.setExternallyAuthenticated(true);
			// New users get the Hub master database as their default database, looked up through
			// the admin session.
			reposUser.setDefaultDatabase(AutomationUtil.getMasterDatabase(adminLogin, sysConn));
			reposUser.setPrivatePasswordPolicyEnabled(false);
			// Administrator rights are granted only when '-admin' is present and its value equals
			// TRUE, ignoring case.
			if (argsMap != null && argsMap.containsKey("-admin")) {
				if (argsMap.get("-admin").equalsIgnoreCase("TRUE")) {
					reposUser.setAsAdministrator(true);
				}
			}
			startTime = System.currentTimeMillis();
			Result result2 = adminLogin.commitUser(sysConn, reposUser);
			endTime = System.currentTimeMillis();
			log.debug("Called AdminLogin.commitUser ejb to commit user '" + username + "'" + " in " + (endTime - startTime)
					+ " ms.");

			// The object returned by commitUser replaces the local one, so callers get the user as
			// the Hub stored it.
			reposUser = (ReposUser) result2.getResultData();
			log.debug("Created user '" + reposUser.getUserName() + "' in the HUB from ldap info.");
		}
		return reposUser;
	}

	// returns true if the new role list differs from the existing role list
	// returns false if both lists contain the same roles.
	private static boolean isRoleListDifferent(List<ReposSamRole> newRoleList, List<ReposSamRole> existingRoleList) {
		// A difference in size alone counts as a change, without comparing names.
		if (newRoleList.size() != existingRoleList.size()) {
			return true;
		}

		// check each role from newRoleList is present in existing roles. If not, assume that role list is different
		for (ReposSamRole role : newRoleList) {
			// Roles are compared by name only. For example, new [A,B] against existing [B,A]
			// returns false, and no update is sent.
			boolean foundRole = false;
			for (ReposSamRole newRole : existingRoleList) {
				if (role.getName().equals(newRole.getName())) {
					foundRole = true;
					break;
				}
			}

			// if new role is not found in the existing role list, return true
			if (!foundRole) {
				return true;
			}
		}

		// new role list and old role list are the same
		return false;
	}

	/**
	 * Takes the ORS lock for lockPeriod under consoleId. The same consoleId must be passed to
	 * releaseLock later.
	 */
	public static void lockOrs(String consoleId, AdminLock adminLock, ConnectionData orsConn)
			throws java.rmi.RemoteException, javax.naming.NamingException, com.delos.cmx.server.datalayer.repository.ReposException {
		startTime = System.currentTimeMillis();
		LockInformation info = adminLock.acquireLock(orsConn, AutomationUtil.getClientIp(), consoleId, lockPeriod, false);
		endTime = System.currentTimeMillis();
		log.debug("Called AdminLock.acquireLock in " + (endTime - startTime) + " ms.");
		// A null LockInformation is read as "lock acquired". Anything else is only logged, and
		// processing goes on either way.
		if (info == null) {
			log.debug("Acquired lock on consoleId: " + consoleId + " for " + lockPeriod + " milliseconds");
		} else {
			log.debug("Lock is already in place.");
		}
	}

	/**
	 * Returns the non-master database whose databaseId matches exactly, or null when there is
	 * none.
	 */
	public static ReposDatabase getReposDatabaseForDatabaseId(AdminLogin adminLogin, ConnectionData conn, String databaseId)
			throws AccessException {
		ReposDatabase reposDatabase = null;
		Result res = adminLogin.getAllDatabases(conn);
		// The result data is a map whose values are ReposDatabase objects; only the values are
		// examined, not the keys.
		Map map = (Map) res.getResultData();

		Iterator mapIt = map.values().iterator();
		while (mapIt.hasNext()) {
			ReposDatabase database = (ReposDatabase) mapIt.next();

			// we need to skip master database here
			if (!database.isMasterDatabase()) {

				if (databaseId.equals(database.getDatabaseId())) {
					reposDatabase = database;
					break;
				}
			}
		}
		return reposDatabase;
	}

	/**
	 * For one ORS, fills the caller's reposUserList and userRolesMap with hub users, creating
	 * missing ones through getHubUser. updateRolesInOrsForUser later looks up these same ReposUser
	 * objects in userRolesMap.
	 */
	public static void populateUsersAndRoles(String databaseId, ConnectionData sysConn, AdminLogin adminLogin,
			List<ReposUser> reposUserList, Map<ReposUser, List<String>> userRolesMap, Map<String, String> argsMap)
			throws AccessException, ReposException, InitializationException, RemoteException, NamingException, CreateException {
		startTime = System.currentTimeMillis();
		log.debug("==== START process of populateUsersAndRoles variables");
		for (UserRoles userRoles : orsUserRolesMap.get(databaseId)) {
			String username = userRoles.username;

			if (isMultiUserOperation(argsMap)) {
				// Multi mode passes an empty map to getHubUser, so '-admin' has no effect when
				// users are created here.
				ReposUser reposUser = LdapUserSynchronization.getHubUser(sysConn, adminLogin, username, userMap, new HashMap<String,String>());
				reposUserList.add(reposUser);
				userRolesMap.put(reposUser, userRoles.roles);
			}

			if (isSingleUserOperation(argsMap)) {
				// In single mode only the '-u' user is resolved, matched ignoring case. Every
				// other entry is skipped, even though process already filtered by the same name.
				if (username.equalsIgnoreCase(argsMap.get("-u"))) {
					ReposUser reposUser = LdapUserSynchronization.getHubUser(sysConn, adminLogin, username, userMap, argsMap);
					reposUserList.add(reposUser);
					userRolesMap.put(reposUser, userRoles.roles);
				}
			}
		}
		endTime = System.currentTimeMillis();
		log.debug("==== END process of populateUsersAndRoles variables - finished in " + (endTime - startTime) + " ms.");
	}

	/**
	 * Assigns the user only when isUserInDatabase reports that the user is not yet in
	 * reposDatabase. The assignment itself targets every database in databaseList.
	 */
	public static void assignUserToOrs(AdminLogin adminLogin, ConnectionData sysConn, ReposUser reposUser,
			ReposDatabase reposDatabase, List<ReposDatabase> databaseList) throws ReposException, AccessException {
		startTime = System.currentTimeMillis();
		Result result = adminLogin.isUserInDatabase(sysConn, reposDatabase, reposUser);
		endTime = System.currentTimeMillis();
		log.debug("Called AdminLogin.isUserInDatabase ejb to check if user '" + reposUser.getUserName()
				+ "' already exists in the ORS database '" + reposDatabase.getSchemaName() + "' in "
				+ (endTime - startTime) + " ms.");

		boolean isUserRegistered = (Boolean) result.getResultData();
		if (isUserRegistered) {
			log.debug("User '" + reposUser.getUserName() + "' is already assigned to ORS database '"
					+ reposDatabase.getSchemaName() + "'. No need to assign it again.");
		} else // assign new user to the Hub and to ORS
		{
			List<ReposUser> reposUsers = new ArrayList<ReposUser>();
			reposUsers.add(reposUser);
			startTime = System.currentTimeMillis();
			adminLogin.assignUsersToDatabases(sysConn, reposUsers, databaseList);
			endTime = System.currentTimeMillis();
			log.debug("Called AdminLogin.assignUsersToDatabases ejb to register user '" + reposUser.getUserName()
					+ "' with ORS database ... in " + (endTime - startTime) + " ms.");
		}
	}

	/**
	 * Resolves each role name to the ReposSamRole with the exact same name in this ORS. The result
	 * keeps the input order and leaves out names that are not found.
	 */
	public static List<ReposSamRole> getSamRoleList(AdminDataSecurity adminDataSecurity, ReposDatabase reposDatabase,
			ConnectionData orsConn, String databaseId, List<String> roleListForUser) throws ReposException {
		List<ReposSamRole> reposSamRoleList = new ArrayList<ReposSamRole>();
		for (String rolename : roleListForUser) {
			startTime = System.currentTimeMillis();
			// The full role list is fetched again for each name, so k role names cost k remote
			// calls.
			List<ReposSamRole> allRolesInORS = adminDataSecurity.getSamRoles(orsConn); // get all roles from this ORS
			endTime = System.currentTimeMillis();
			log.debug("Called AdminDataSecurity.getSamRoles ejb to get all roles from '" + reposDatabase.getSchemaName()
					+ "' in " + (endTime - startTime) + " ms.");

			ReposSamRole mdmRole = null;
			for (ReposSamRole role : allRolesInORS) {
				if (rolename.equals(role.getName())) {
					mdmRole = role;
					break;
				}
			}
			// An unknown name is only warned about. The user still receives the roles that were
			// found.
			if (mdmRole == null) {
				log.warn("Rolename '" + rolename + "' not found in ORS with databaseId '" + databaseId
						+ "'. No further processing will be done for this role.");
				continue;
			}

			reposSamRoleList.add(mdmRole);
		}
		return reposSamRoleList;
	}

	/**
	 * Replaces the user's SAM roles in the ORS with the resolved list, but only when
	 * isRoleListDifferent reports a change. Names that could not be resolved are absent from both
	 * the comparison and the update.
	 */
	public static void updateRolesInOrsForUser(AdminDataSecurity adminDataSecurity, ConnectionData orsConn,
			String databaseId, ReposDatabase reposDatabase, ReposUser reposUser, Map<ReposUser, List<String>> userRolesMap)
			throws ReposException {
		// The key must be the same ReposUser instance that populateUsersAndRoles put into
		// userRolesMap.
		List<String> roleListForUser = userRolesMap.get(reposUser);
		List<ReposSamRole> reposSamRoleList = getSamRoleList(adminDataSecurity, reposDatabase, orsConn, databaseId, roleListForUser);
		startTime = System.currentTimeMillis();
		List<ReposSamRole> existingUserRoles = (List<ReposSamRole>) adminDataSecurity.getSamRolesByUser(orsConn, reposUser);
		endTime = System.currentTimeMillis();
		log.debug("Called getSamRolesByUser for " + reposUser.getUserName() + " in " + (endTime - startTime) + " ms.");
		// if the role assignment is already done for users, don't do an assignment.
		boolean isUpdateNeeded = isRoleListDifferent(reposSamRoleList, existingUserRoles);

		if (isUpdateNeeded) {
			startTime = System.currentTimeMillis();
			adminDataSecurity.updateSamRolesForUserUsingIDAndName(orsConn, reposSamRoleList, reposUser.getPrimaryKey(),
					reposUser.getUserName());
			endTime = System.currentTimeMillis();
			log.debug("Called AdminDataSecurity.updateSamRolesForUserUsingIDAndName ejb to assign roles " + roleListForUser
					+ " to user '" + reposUser.getUserName() + "' with its primary key '" + reposUser.getPrimaryKey()
					+ "' in " + (endTime - startTime) + " ms.");
			log.debug("Assigned user '" + reposUser.getUserName() + "' to role(s) " + roleListForUser + " in '" + databaseId
					+ "'.");
		} else {
			log.debug("No need to update roles for user '" + reposUser.getUserName()
					+ "' because roles are already up to date for this user.");
		}
	}

	public static boolean isSingleUserOperation(Map<String, String> argsMap) {
		// Single-user mode means a '-u' value is present.
		if (argsMap != null && argsMap.get("-u") != null) {
			return true;
		}
		return false;
	}

	public static boolean isMultiUserOperation(Map<String, String> argsMap) {
		// True for a null map, an empty map or a missing '-u'. It is therefore always the opposite
		// of isSingleUserOperation.
		if (argsMap == null || argsMap.isEmpty() || argsMap.get("-u") == null) {
			return true;
		}
		return false;
	}

	/**
	 * Processes each ORS collected in orsUserRolesMap. When an ORS step throws, the exception
	 * propagates and ends the whole run, so any ORS after it in the loop is not processed.
	 */
	private void SynchronizeUsers(boolean isUserCleanup, Map<String, String> argsMap) throws RemoteException,
			NamingException, CreateException, AccessException, ReposException, InitializationException {

		AdminLogin adminLogin = AutomationUtil.getAdminLogin();
		AdminDataSecurity adminDataSecurity = AutomationUtil.getAdminDataSecurity();

		// get a connection data object associated with the master database of the Hub
		ConnectionData sysConn = AutomationUtil.getConnectionData(adminLogin);

		// Standalone initialization runs after the admin beans and the master connection are
		// obtained and before any ORS work starts.
		Initialization.performInitializationForStandAlone();

		AdminLock adminLock = AutomationUtil.getAdminLock();

		Set<String> databaseIdSet = orsUserRolesMap.keySet();

		for (String databaseId : databaseIdSet) {
			List<ReposDatabase> databaseList = new ArrayList<ReposDatabase>();
			ReposDatabase reposDatabase = null;
			// The lock owner id is derived from the current time. It is fixed for this ORS
			// iteration so that acquire and both releases use the same value.
			String consoleId = String.valueOf(System.currentTimeMillis());

			log.info("======= START processing for database id '" + databaseId + "'.");

			ConnectionData orsConn = AutomationUtil.getOrsConnectionData(adminLogin, sysConn, databaseId);
			// A databaseId from the properties that does not resolve to an ORS connection is
			// skipped with a warning, not treated as an error.
			if (orsConn == null) {
				log.warn("'" + databaseId + "' is not a registered ORS. Try again with valid databaseId.");
				continue;
			}

			try {

				log.debug("Calling lockOrs on orsConn: " + orsConn.getConnectionUrl());
				lockOrs(consoleId, adminLock, orsConn);

				log.debug("Calling getReposDatabaseForDatabaseId");
				reposDatabase = getReposDatabaseForDatabaseId(adminLogin, orsConn, databaseId);
				// reposDatabase may be null here if getReposDatabaseForDatabaseId found no match;
				// it is added to the list in any case.
				databaseList.add(reposDatabase);

				if (databaseList != null && !databaseList.isEmpty()) {
					// unassign all users
					if (isUserCleanup) {
						log.debug("unassinging all external users from ORS.....");
						// Cleanup runs before the users are repopulated, so the users collected
						// next are assigned to an ORS that no longer has the unassigned external
						// users.
						unassignAllUsers(adminLogin, sysConn, databaseList);
					}

					List<ReposUser> reposUserList = new ArrayList<ReposUser>();
					Map<ReposUser, List<String>> userRolesMap = new HashMap<ReposUser, List<String>>();
					// User lists are built fresh for each ORS, so no users or roles carry over
					// between databases.
					populateUsersAndRoles(databaseId, sysConn, adminLogin, reposUserList, userRolesMap, argsMap);
					for (ReposUser reposUser : reposUserList) {
						log.debug("==== START processing for user '" + reposUser.getUserName() + "'");
						// Assignment must come before the role update, because roles are set on a
						// user inside this ORS.
						assignUserToOrs(adminLogin, sysConn, reposUser, reposDatabase, databaseList);
						updateRolesInOrsForUser(adminDataSecurity, orsConn, databaseId, reposDatabase, reposUser, userRolesMap);
						log.debug("==== END processing for user '" + reposUser.getUserName() + "'");
					}
				}

				startTime = System.currentTimeMillis();
				// The server cache is refreshed once per ORS, after every user has been processed.
				adminDataSecurity.refreshServerCache(orsConn);
				endTime = System.currentTimeMillis();
				log.debug("Called AdminDataSecurity.refreshServerCache in " + (endTime - startTime) + " ms.");

				startTime = System.currentTimeMillis();
				// The lock is released here, and again in finally; both calls use the same
				// consoleId.
				adminLock.releaseLock(orsConn, AutomationUtil.getClientIp(), consoleId);
				endTime = System.currentTimeMillis();
				log.debug("Called adminLock.releaseLock on consoleId: " + consoleId + " in " + (endTime - startTime) + " ms.");

				startTime = System.currentTimeMillis();
				adminLogin.logout(orsConn);
				endTime = System.currentTimeMillis();
				log.debug("Called adminLogin.logout in " + (endTime - startTime) + " ms.");

				log.info("======= END processing for database id '" + databaseId + "'.");

			} catch (Exception ex) {
				// On failure the ORS session is logged out before the exception is rethrown. The
				// finally block still releases the lock.
				adminLogin.logout(orsConn);
				throw ex;
			} finally {
				startTime = System.currentTimeMillis();
				adminLock.releaseLock(orsConn, AutomationUtil.getClientIp(), consoleId);
				endTime = System.currentTimeMillis();
				log.debug("finally - Called adminLock.releaseLock on consoleId: " + consoleId + " in "
						+ (endTime - startTime) + " ms.");
			}

		}

	}

	/**
	 * Builds orsRoleUsersMap and userMap from LDAP for role indexes 0 to ldapRoleCount-1, then
	 * inverts the maps and synchronizes. Any exception logs a failure and ends the JVM with exit
	 * code 1.
	 */
	public void process(int ldapRoleCount, Properties prop, Map<String, String> argsMap) {
		try {
			DirContext ctx = LdapConnection.connection(prop);

			String ldapSearchBase = prop.getProperty("LDAP.SearchBase");
			// Read once for all roles. When it is missing or "NO", member names are cut at the
			// first comma with no escape handling.
			String stripSlashes = prop.getProperty("LDAP.strip_slashes_from_usernames");
			SearchResult srLdapRole;

			startTime = System.currentTimeMillis();

			if (isSingleUserOperation(argsMap)) {
				log.debug("Trying to add single user: " + argsMap.get("-u"));
			}
			if (isMultiUserOperation(argsMap)) {
				log.debug("Trying to adding multiple users.  '-u' flag not passed to sync command.");
			}

			// run through all LDAP roles and lookup each role in LDAP
			for (int i = 0; i < ldapRoleCount; i++) {
				// Each index i selects its own group of properties: the LDAP role name, the member
				// attribute name, the target ORS databaseId and the MDM role name.
				String ldapRoleToLookup = prop.getProperty("LDAP.rolename.for.ldap.search" + i).trim();

				// search LDAP for the LDAP role
				srLdapRole = LdapConnection.findAccountByAccountName(ctx, ldapSearchBase, ldapRoleToLookup);
				// A role that is not found skips the rest of this index, so its ORS and MDM role
				// properties are never read.
				if (srLdapRole == null) {
					log.info("LDAP Role lookup '" + ldapRoleToLookup
							+ "' not found. No further user synchronization will be done for this role.");
					continue;
				}

				log.info("LDAP Role lookup '" + srLdapRole.getName() + "' found.");

				Attributes atts = srLdapRole.getAttributes();
				String attrNameForUserlist = prop.getProperty("LDAP.role.attribute_name.for.userlist" + i).trim();
				Attribute memberList = atts.get(attrNameForUserlist);

				List<String> usernameList = new ArrayList<String>();
				String ldapUserid, ldapUserToLookup;
				// When the member attribute is missing or empty, the loop below is skipped. The
				// RoleUsers entry is still added further down, with an empty user list.
				if (memberList == null) {
					log.error("Error: Member List is null. There is possiblity that property 'LDAP.role.attribute_name.for.userlist"
							+ i
							+ "' is incorrect in automation.properties. You should check all LDAP properties and try it again.");
				} else if (memberList.size() == 0) {
					log.warn("Warning: Member list is empty for " + ldapRoleToLookup + ".");
				} else {
					for (int j = 0; j < memberList.size(); j++) {

						ldapUserid = (String) memberList.get(j);
						log.info("    ldap user - " + ldapUserid);
						// take the part before the first comma of the member DN,
						// e.g. CN=Some User from CN=Some User,OU=Unit,DC=example,DC=com

						// if property LDAP.strip_slashes_from_usernames is set (and not "no"), the name may contain
						// one escaped comma, e.g. CN=XXX\\,YYY,OU=Unit: keep up to the first comma that is not escaped and drop the backslashes
						if (stripSlashes == null || stripSlashes.trim().toUpperCase().equalsIgnoreCase("NO")) {
							ldapUserToLookup = ldapUserid.substring(0, ldapUserid.indexOf(','));
						} else {
							// With slash stripping on, the cut is at the first comma that is not
							// escaped and backslashes are removed, so "CN=Doe\,Jane,OU=Staff" gives
							// "CN=Doe,Jane" and "CN=Jane,OU=Staff,DC=x" gives "CN=Jane".
							ldapUserToLookup = ldapUserid.split("(?<!\\\\),")[0]
									.replace("\\", "");
						}
						log.info("    ulist - " + ldapUserToLookup);

						// search LDAP for user associated with ldap role
						LdapUser ldapUser = LdapUser.getLdapUser(ctx, ldapSearchBase, ldapUserToLookup, prop);
						// Members that LdapUser.getLdapUser cannot resolve are dropped silently.
						if (ldapUser != null) {
							// In multi mode every resolved member is kept. In single mode only the
							// '-u' user is kept, matched ignoring case.
							if (LdapUserSynchronization.isMultiUserOperation(argsMap)) {
								log.info("User to be added in MDM - " + ldapUser.username);
								usernameList.add(ldapUser.username);	// list of all LDAP users associated with MDM role
								// can the same user be in two ldap roles and map to the same hub role. ?
								userMap.put(ldapUser.username, ldapUser);
							}
							if (LdapUserSynchronization.isSingleUserOperation(argsMap)) {
								if (ldapUser.username.equalsIgnoreCase(argsMap.get("-u"))) {
									log.info("User to be added in MDM - " + ldapUser.username);
									usernameList.add(ldapUser.username);	// list of all LDAP users associated with MDM role
									// can the same user be in two ldap roles and map to the same hub role. ?
									userMap.put(ldapUser.username, ldapUser);
								}
							}
						}
					} // end for each user in LDAP role
				}

				// set up MDM databaseId and rolename that have been obtained from LDAP. Add this info to the maps
				String databaseId = prop.getProperty("LDAP.MDM.ORS.databaseId" + i).trim();
				// Several indexes may name the same databaseId, so one ORS can collect many
				// RoleUsers entries.
				String mdmRoleName = prop.getProperty("LDAP.MDM.rolename" + i).trim();
				log.debug("databaseId - " + databaseId + ", rolename - " + mdmRoleName);

				RoleUsers roleUsers = new RoleUsers();
				roleUsers.rolename = mdmRoleName; // set mdm role name
				roleUsers.users = usernameList;	// set list of hub users which map to mdm role

				// The list for a databaseId is created on first use and then appended to for each
				// later index that targets it.
				List<RoleUsers> roleUsersList = orsRoleUsersMap.get(databaseId);
				if (roleUsersList == null) {
					roleUsersList = new ArrayList<RoleUsers>();
					orsRoleUsersMap.put(databaseId, roleUsersList);
				}

				roleUsersList.add(roleUsers);
			} // end for looping through all roles obtained from automation.properties

			// Must run after the role loop, so that orsUserRolesMap reflects every role collected.
			convertMapRoleUsersToMapUserRoles();
			// controls whether existing users need to be unassigned to the ORS / MDM database
			String cleanup = prop.getProperty("LDAP.cleanup.before.sync");
			// Cleanup is on by default. Only the value "false", ignoring case and surrounding
			// spaces, turns it off.
			boolean isCleanup = true;

			if (cleanup != null && cleanup.trim().equalsIgnoreCase("false")) {
				isCleanup = false;
			}

			SynchronizeUsers(isCleanup, argsMap);

			endTime = System.currentTimeMillis();
			log.info("SUCCESSFUL: User synchronization from LDAP to MDM was successful in " + (endTime - startTime) + " ms.");
		} catch (NamingException e) {
			// NamingException is caught before the general handler so that LDAP connection or
			// search failures get their own message. Both handlers exit with code 1.
			e.printStackTrace();
			log.error(e);
			log.error("FAILED: Either Ldap Connection failed or LDAP search failed. Unable to synchronize users from LDAP to MDM.");
			System.exit(1);
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			log.error("FAILED: User synchronization from LDAP to MDM failed.");
			System.exit(1);
		}
	}

	/**
	 * Validates the role count and parses the arguments into the static argsMap. It then passes
	 * that same map to process, so unassignAllUsers and the other methods see the same values.
	 */
	public static void main(String args[]) {
		Properties prop = AutomationUtil.getProperties();

		// A missing property or a non-numeric value throws here, before any argument is parsed.
		int ldapRoleCount = Integer.parseInt(prop.getProperty("LDAP.number.of.ldaproles").trim());

		if (ldapRoleCount <= 0) {
			log.error("property LDAP.number.of.ldaproles is " + ldapRoleCount
					+ ". Number of LDAP roles should be a positive number. Set property "
					+ "LDAP.number.of.ldaproles" + " to a positive number and try again.");
			log.error("FAILED: User synchronization from LDAP to MDM failed.");
			System.exit(1);
		}

		// For example, "-u jdoe --dry x" gives {"-u"→"jdoe", "dry"→"", "x"→""}. A "-name" option
		// keeps its dash and takes the next argument as its value.
		for (int i = 0; i < args.length; i++) {
			switch (args[i].charAt(0)) {
			case '-':
				if (args[i].length() < 2) {
					throw new IllegalArgumentException("Not a valid argument: " + args[i]);
				}
				// A "--name" flag is stored without its two dashes and with an empty value, and it
				// consumes no following argument.
				if (args[i].charAt(1) == '-') {
					if (args[i].length() < 3) {
						throw new IllegalArgumentException("Not a valid argument: " + args[i]);
					}
					// --opt
					argsMap.put(args[i].substring(2, args[i].length()), "");
				} else {
					// A single-dash option in last position has no value to take, so parsing
					// fails.
					if (args.length - 1 == i) {
						throw new IllegalArgumentException("Expected arg after: " + args[i]);
					}
					// -opt
					argsMap.put(args[i], args[i + 1]);
					i++;
				}
				break;
			// Any argument that does not start with '-' is stored as a key with an empty value.
			default:
				// arg
				argsMap.put(args[i], "");
			}
		}
		// Every parsed key and value is logged at info level before the synchronization starts.
		Iterator it = argsMap.entrySet().iterator();
		// print all args and values
		while (it.hasNext()) {
			Map.Entry pair = (Map.Entry) it.next();
			log.info(pair.getKey() + " = " + pair.getValue());
		}

		// can start the LDAP MDM user synchronization
		LdapUserSynchronization userSynchronization = new LdapUserSynchronization();
		// process ends the JVM with exit code 1 on any failure, so main returns only after a
		// successful run.
		userSynchronization.process(ldapRoleCount, prop, argsMap);
	}
}
