/*
 * Copies group membership from LDAP into MDM user groups in two phases. process reads numbered
 * group settings, finds each LDAP group and resolves every member to an LdapUser. It then records,
 * per ORS database id, the target MDM group name with its usernames. SynchronizeGroups then works
 * through the databases one by one: it creates the hub users, registers them with the ORS and
 * replaces a group's members when they differ. The two maps are the only state shared between the
 * phases, so process must fill them before SynchronizeGroups runs.
 */
package com.valmeto.tools.automation;

import com.delos.cmx.server.Initialization;
import com.delos.cmx.server.InitializationException;
import com.delos.cmx.server.admin.AdminLogin;
import com.delos.cmx.server.admin.Result;
import com.delos.cmx.server.admin.security.AdminDataSecurity;
import com.delos.cmx.server.datalayer.ConnectionData;
import com.delos.cmx.server.datalayer.repository.ReposException;
import com.delos.cmx.server.datalayer.repository.database.ReposDatabase;
import com.delos.cmx.server.datalayer.repository.security.AccessException;
import com.delos.cmx.server.datalayer.repository.security.ReposUser;
import com.delos.cmx.server.datalayer.repository.security.ReposUserGroup;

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

public class LdapGroupSynchronization{

	private static final Logger log = Logger.getLogger(LdapGroupSynchronization.class);

	/**
	 * Maps each username to its LDAP data; it is filled while collecting and passed to
	 * LdapUserSynchronization.getHubUser. A username found in several groups keeps the last
	 * LdapUser stored.
	 */
	Map<String, LdapUser> userMap = new HashMap<String, LdapUser>();
	/**
	 * Maps an ORS database id to the groups to synchronize there; group indexes that name the same
	 * id share one list and are handled in one pass of SynchronizeGroups.
	 */
	Map<String, List<GroupUsers>> orsGroupUsersMap = new HashMap<String, List<GroupUsers>>();

	/**
	 * One MDM group target: users is set in process, and reposUsers is rebuilt in
	 * SynchronizeGroups with one hub user for each entry of users, in the same order.
	 */
	private class GroupUsers {
		String groupname;
		List<String> users;
		List<ReposUser> reposUsers;
	}


	/**
	 * Debug dump of the collected map, listed as database id, then group, then usernames.
	 */
	private void printAllGroupUsers() {
		if(log.isDebugEnabled()) {
			Set<String> databaseIdSet = orsGroupUsersMap.keySet();
			log.debug("\tdatabaseId\tGroup\t\tUser");
			log.debug("------------------------------------------------");
	
			for(String databaseId : databaseIdSet) {
				log.debug("");
				log.debug("\t" + databaseId);
	
				for(GroupUsers groupUsers : orsGroupUsersMap.get(databaseId)) {
					log.debug("\t\t\t" + groupUsers.groupname);
					for(String username : groupUsers.users) {
						log.debug("\t\t\t\t\t" + username);
					}
				}
			}
			log.debug("------------------------------------------------");
		}
	}


	private void printUserGroups(List<ReposUserGroup> userGroups, String databaseId) {
		if(log.isDebugEnabled()) {
			log.debug("--------------- printUserGroups start for databaseId '" + databaseId + "'------------------");
			for(ReposUserGroup userGroup : userGroups) {
				log.debug("  user group - " + userGroup.getName());
			}
			log.debug("--------------- printUserGroups end for databaseId '" + databaseId + "'------------------");
		}
	}

	
	/**
	 * Reports a change when the sizes differ or when an existing user has no case-insensitive name
	 * match in the new list, ignoring order; e.g. existing [A, B] against new [b, a] counts as
	 * unchanged, while against [A, C] it counts as changed.
	 */
	private boolean isUserListDifferent(List<ReposUser> existingUsers, List<ReposUser> newUsers) {
		if(existingUsers.size() != newUsers.size()) {
			// lists are different, return true
			return true;
		}
		else {
			for(ReposUser euser : existingUsers) {
				boolean found = false;
				for(ReposUser nuser : newUsers) {
					if (nuser.getUserName().equalsIgnoreCase(euser.getUserName())) {
						found = true;
						break;
					}
				}
				if(! found) {
					// user is not in the new list.
					// return true. lists are different
					return true;
				}
			}
			// all users in existingUsers list found in newUsers list.
			// but there is possiblity that newUsers have 2 entries for same
			// user.  which will "not" be caught above.
			return false;
		}
	}


	/**
	 * Logins and connections are obtained once, then each collected database id is handled on its
	 * own; an unknown or non-ORS id is logged and skipped without stopping the others.
	 */
	private void SynchronizeGroups(boolean isCleanup)
		throws RemoteException, NamingException, CreateException, AccessException,
			ReposException, InitializationException {

		AdminLogin adminLogin = AutomationUtil.getAdminLogin();
		AdminDataSecurity adminDataSecurity = AutomationUtil.getAdminDataSecurity();
		ConnectionData conn = AutomationUtil.getConnectionData(adminLogin);

		Initialization.performInitializationForStandAlone();

		Set<String> databaseIdSet = orsGroupUsersMap.keySet();

		for(String databaseId : databaseIdSet) {
			log.info("======= START processing for database id '" + databaseId + "'.");

			ConnectionData orsConn = AutomationUtil.getOrsConnectionData(adminLogin, conn, databaseId);
			if(orsConn == null) {
				log.warn("'" + databaseId + "' is not a registered ORS. Try again with valid databaseId.");
				continue;
			}

			// list of databases registered in the HUB
			Result res = adminLogin.getAllDatabases(conn);
			// The database list is fetched again for each id, and only a non-master entry with a
			// matching id is accepted.
			Map map = (Map)res.getResultData();
			ReposDatabase reposDatabase = null;

			for(Iterator mapIt = map.values().iterator(); mapIt.hasNext();) {
				ReposDatabase database = (ReposDatabase)mapIt.next();
				if((!database.isMasterDatabase()) && (databaseId.equals(database.getDatabaseId()))) {
					reposDatabase = database;
					break;
				}
			}

			if(reposDatabase == null) {
				log.warn("Unable to get ORS database. ORS with databaseId '" + databaseId +
					"' is not a registered ORS database. Try again with valid databaseId.");
				// The id is skipped and the remaining ids still run, like the continue above.
				continue;
			}

			// A one-element list, because the admin calls below take lists of databases.
			List<ReposDatabase> databaseList = new ArrayList<ReposDatabase>();
			databaseList.add(reposDatabase);

			// With cleanup on, LdapUserSynchronization.unassignAllUsers runs for this ORS before
			// any user is assigned below.
			if(isCleanup) {
				log.debug("unassinging users from ORS.....");
				LdapUserSynchronization.unassignAllUsers(adminLogin, conn, databaseList);
			}

			// unique list of users to be assigned to ORS database
			List<ReposUser> reposUserList = new ArrayList<ReposUser>();

			// first create all users in the HUB
			log.debug("==== START process of creating users in the HUB if needed.");
			// Every username of every group aimed at this database is resolved to a hub user;
			// reposUserList keeps each one once, judged by ReposUser equality, while each group's
			// own list keeps all of its entries.
			for(GroupUsers groupUsers : orsGroupUsersMap.get(databaseId)) {
				groupUsers.reposUsers = new ArrayList<ReposUser>();

				for(String username : groupUsers.users) {
					ReposUser reposUser = LdapUserSynchronization.getHubUser(conn,
						adminLogin, username, userMap, new HashMap<String, String>() );
					if(! reposUserList.contains(reposUser)) {
						reposUserList.add(reposUser);
					}
					groupUsers.reposUsers.add(reposUser);
				}
			}
			log.debug("==== END process of creating users in the HUB if needed.");

			// now assign users to ors.
			// users already registered with the database are skipped.
			log.debug("==== START process of assign users to ORS database if needed.");
			// Users are checked and assigned one at a time, so assignUsersToDatabases receives
			// only users the ORS does not report as registered.
			for(ReposUser reposUser: reposUserList) {

				// check if user is already assigned to database or not.
				log.debug("Calling AdminLogin.isUserInDatabase ejb to check if user '" + reposUser.getUserName() + 
					"' already exists in the ORS database '" + reposDatabase.getSchemaName() + "'");
				Result result = adminLogin.isUserInDatabase(conn,
					reposDatabase,
					reposUser);
				log.debug("Called AdminLogin.isUserInDatabase ejb ...");
				boolean isUserRegistered = ((Boolean)result.getResultData()).booleanValue();

				if(isUserRegistered) {
					log.debug("User '" + reposUser.getUserName() + 
						"' is already assigned to ORS database '" + 
						reposDatabase.getSchemaName() + "'. No need to assign it again.");
				}
				else {
					List<ReposUser> reposUsers = new ArrayList<ReposUser>();
					reposUsers.add(reposUser);
					log.debug("Calling AdminLogin.assignUsersToDatabases ejb to register user '" +
						reposUser.getUserName() + "' with ORS database ...");
					adminLogin.assignUsersToDatabases(conn, reposUsers, databaseList);
					log.debug("Called AdminLogin.assignUsersToDatabases ejb ...");
				}
			}
			log.debug("==== END process of assign users to ORS database if needed.");

			// The groups are read once per database and matched below by exact, case-sensitive
			// name against the configured MDM group names.
			List<ReposUserGroup> userGroups = AutomationUtil.getUserGroups(adminDataSecurity, orsConn);
			printUserGroups(userGroups, databaseId);

			for(GroupUsers groupUsers : orsGroupUsersMap.get(databaseId)) {
				String groupname = groupUsers.groupname;
	
				log.debug("==== START process for group '" + groupname + "' in database id '" +
					databaseId + ".");
	
				log.debug("Assigning users to group '" + groupname + "' in database with database id '" +
					databaseId + "'");
		
				ReposUserGroup reposUserGroup = null;

				for(ReposUserGroup userGroup : userGroups) {
		 			if(userGroup.getName().equals(groupname)) {
						reposUserGroup = userGroup;
						break;
					}
				}

				// A configured group that the ORS lacks is skipped, and the remaining groups still
				// run.
				if(reposUserGroup == null) {
					log.warn("Groupname '" + groupname + "' not found in ORS with databaseId '" +
						databaseId + "'. No further processing will be done for this group.");
					continue;
				}

				// A group whose LDAP member list was empty still arrives here with an empty list,
				// so any current members count as a change and are all removed.
				boolean isChangeNeeded = isUserListDifferent(reposUserGroup.getUsers(),
					groupUsers.reposUsers);

				// The cache is refreshed before editing; then every current member is removed and
				// the full new list is added, so the commit carries the whole membership rather
				// than only the difference.
				if(isChangeNeeded) {
					log.debug("Calling AdminDataSecurity.refreshServerCache ...");
					adminDataSecurity.refreshServerCache(orsConn);
					log.debug("Called AdminDataSecurity.refreshServerCache ...");

					// remove all old users
					reposUserGroup.removeUsers(reposUserGroup.getUsers());
		
					// add all new users
					reposUserGroup.addUsers(groupUsers.reposUsers);
		
					log.debug("Calling AdminDataSecurity.commitUserGroup ...");
					adminDataSecurity.commitUserGroup(orsConn, reposUserGroup);
					log.debug("Called AdminDataSecurity.commitUserGroup ...");
	
					log.debug("Assigned users for group '" + groupname + "' in '" + databaseId + "'.");
				}
				else {
					log.debug("No need to update users for group '" + groupname +
						"' because users are already up to date for this group.");
				}

				log.debug("==== END process for group '" + groupname + "' in database id '" +
					databaseId + ".");
			}
			// One more refresh after all the groups of this database, whether or not any group
			// changed.
			log.debug("Calling AdminDataSecurity.refreshServerCache ...");
			adminDataSecurity.refreshServerCache(orsConn);
			log.debug("Called AdminDataSecurity.refreshServerCache ...");

			log.info("======= END processing for database id '" + databaseId + "'.");
		}
	}


	/**
	 * Collection followed by synchronization: index i runs from 0 to ldapGroupCount-1 and reads
	 * the properties suffixed with i for the LDAP group, its member attribute, the ORS database id
	 * and the MDM group name.
	 */
	public void process(int ldapGroupCount, Properties prop) {
	
		// MDM does not handle dirty user account.  Therefore strip off /OU from user names and space
		try {
			DirContext ctx = LdapConnection.connection(prop);
			String ldapSearchBase = prop.getProperty("LDAP.SearchBase");
			String stripSlashes = prop.getProperty("LDAP.strip_slashes_from_usernames");

			for(int i = 0; i < ldapGroupCount; i++) {
				String ldapGroupToLookup = prop.getProperty("LDAP.groupname.for.ldap.search" + i).trim();
	
				// A missing or ambiguous LDAP group adds nothing to the map, so its MDM group is
				// left untouched.
				SearchResult srLdapGroup = LdapConnection.findAccountByAccountName(ctx, ldapSearchBase, ldapGroupToLookup);
	
				if(srLdapGroup == null) {
					log.info("LDAP Group lookup '" + ldapGroupToLookup + "' not found. No further user synchronization will be done for this group.");
				}
				else {
					log.info("LDAP Group lookup '" + srLdapGroup.getName() + "' found.");
					Attributes atts = srLdapGroup.getAttributes();
					String attrNameForUserlist = prop.getProperty("LDAP.group.attribute_name.for.userlist" + i).trim();
					// The member attribute is named per group by a property; each of its values is
					// cast to a String such as a distinguished name.
					Attribute memberList = atts.get(attrNameForUserlist);
					List<String> usernameList = new ArrayList<String>();
	
					if(memberList == null) {
						log.error("Error: Member List is null. There is possiblity that property '" +
							"LDAP.group.attribute_name.for.userlist" + i +
							"' is incorrect in automation.properties. You should check all LDAP properties and try it again.");
						// the group is left as it is in MDM rather than emptied
						continue;
					}
					else if(memberList.size() == 0) {
						// An empty member list still registers the group below, with no users.
						log.warn("Warning: Member list is empty for " + ldapGroupToLookup + ".");
					}
					else {
						for(int j = 0; j < memberList.size(); j++) {
							String ldapUserid = (String) memberList.get(j);
	
							log.info("    ldap user - " + ldapUserid);
							String ldapUserToLookup = null;
							// Stripping is on unless the property is absent or equals NO or false
							// in any letter case; when it is absent, the plain cut below is used.
							if(stripSlashes != null && (!stripSlashes.trim().toUpperCase().equalsIgnoreCase("NO")) &&
								(!stripSlashes.trim().toUpperCase().equalsIgnoreCase("false")) ) {
								// Keeps the text up to the first comma that is not escaped and drops
								// backslashes, e.g. "cn=Doe\, John,ou=x,dc=y" becomes "cn=Doe, John",
								// and "uid=jdoe,ou=x" becomes "uid=jdoe".
								ldapUserToLookup = ldapUserid.split("(?<!\\\\),")[0].replace("\\", "");
							}
							else {
								// Keeps the text before the first comma, e.g. "uid=jdoe,ou=x"
								// gives "uid=jdoe"; an escaped comma counts as a comma here.
								ldapUserToLookup = ldapUserid.substring(0, ldapUserid.indexOf(','));
							}
	
							log.info("    ulist - " + ldapUserToLookup);
							// The cut term, such as "uid=jdoe", is searched again under the same
							// base to read the user's attributes; a member that cannot be resolved
							// is left out of the group.
							LdapUser ldapUser = LdapUser.getLdapUser(ctx, ldapSearchBase, ldapUserToLookup, prop);
	
							if(ldapUser != null) {
								log.info("  user to be added in MDM - " + ldapUser.username);
								usernameList.add(ldapUser.username);
								userMap.put(ldapUser.username, ldapUser);
							}
						}
					}
		
					String databaseId = prop.getProperty(
						"LDAP.MDM.ORS.group.databaseId" + i).trim();
					String mdmGroupName = prop.getProperty(
						"LDAP.MDM.groupname" + i).trim();
	
					log.debug("databaseId - " + databaseId + ", groupname - " + mdmGroupName);
	
					GroupUsers groupUsers = new GroupUsers();
					groupUsers.groupname = mdmGroupName;
					groupUsers.users = usernameList;
		
					// A list is created on first use for each database id, so groups keep their
					// configured order within a database.
					List<GroupUsers> groupUsersList =  orsGroupUsersMap.get(databaseId);
					if(groupUsersList == null) {
						groupUsersList = new ArrayList<GroupUsers>();
						orsGroupUsersMap.put(databaseId, groupUsersList);
					}
					groupUsersList.add(groupUsers);
				}
			}
	
			// For debugging purpose, print all groups and users in this code
			printAllGroupUsers();
			// All LDAP reads are finished at this point, so the directory context is closed before
			// the MDM work begins.
			ctx.close();
	
			// now synchronize in databases.
			String cleanup =
				prop.getProperty("LDAP.cleanup.before.sync");
			// Cleanup defaults to on; only the value false, ignoring case and surrounding spaces,
			// turns it off.
			boolean isCleanup = true;
			if((cleanup != null) && (cleanup.trim().equalsIgnoreCase("false"))) {
				isCleanup = false;
			}
			SynchronizeGroups(isCleanup);
	
			log.info("SUCCESSFUL: User synchronization from LDAP to MDM was successful.");
		}
		catch (NamingException e) {
			e.printStackTrace();
			log.error(e);
			log.error("FAILED: Either Ldap Connection failed or LDAP search failed. Unable to synchronize users from LDAP to MDM.");
			System.exit(1);
		}
		catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			log.error("FAILED: User synchronization from LDAP to MDM failed.");
			System.exit(1);
		}
	}

	/**
	 * This is the main function.
	 */
	public static void main(String[] args) {

		// loading properties into memory
		Properties prop = AutomationUtil.getProperties();
		// The count decides how many numbered property sets process reads; a count of zero or less
		// ends the program.
		int ldapGroupCount =
			Integer.parseInt(
			prop.getProperty("LDAP.number.of.ldapgroups").trim());

		if(ldapGroupCount <= 0) {
			log.error("property LDAP.number.of.ldapgroups is " + ldapGroupCount + ". " +
				"Number of LDAP groups should be a positive number. Set property " +
				"LDAP.number.of.ldapgroups" + " to a positive number and try again.");
			log.error("FAILED: User synchronization from LDAP to MDM failed for user groups.");
			System.exit(1);
		}

		LdapGroupSynchronization groupSynchronization = new LdapGroupSynchronization();
		groupSynchronization.process(ldapGroupCount, prop);
		return;
	}


} // LdapGroupSynchronization
