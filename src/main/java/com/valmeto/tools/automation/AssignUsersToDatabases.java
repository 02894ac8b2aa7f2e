package com.valmeto.tools.automation;

import com.delos.cmx.server.admin.AdminLogin;
import com.delos.cmx.server.admin.Result;
import com.delos.cmx.server.datalayer.ConnectionData;
import com.delos.cmx.server.datalayer.repository.database.ReposDatabase;
import com.delos.cmx.server.datalayer.repository.security.ReposUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This is the driver class to assign users to ORS databases on the Informatica
 * MDM Hub server.
 * <P>
 * This class is reading user ORSes relationship from automation.properties
 * file. Property MDM.number.of.user_ors_relationships specify the number
 * users(-databaseId) relationship.
 * <P>
 * Another way to run this tool is from command line itself. User ORSes
 * relationship will be passed in the arguments. Please refer main() method
 * documentation.
 * 
 */

public class AssignUsersToDatabases {

	private static final Logger log = Logger
			.getLogger(AssignUsersToDatabases.class);

	/**
	 * This class is constructing user ORSes relationship from properties file.
	 * If maximum number of user ORSes relationship, set in property
	 * "MDM.number.of.user_ors_relationships", exceeds the allowed maximum value
	 * then an error message will be logged and aborted.
	 * <P>
	 * If all user ORSes relationships are register successfully with the ORS
	 * databases then a success message will be logged.
	 * <P>
	 * If there is any error with any user or databaseId in any user ORSes
	 * relationship, then the error will be logged and that user will be not be
	 * registered with any ORS databases.
	 * 
	 */
	public static void assignUserToDatabaseIdsFromProperties() {
		// The property set is loaded once and cached, so this and the login below read the same
		// values.
		Properties prop = AutomationUtil.getProperties();
		final int maxUserDatabasesRel = 1000;

		// A missing property stops here with an exception before the range check. A non-numeric
		// value also throws here, and nothing has been assigned yet.
		int relCount = Integer.parseInt(prop.getProperty(
				"MDM.number.of.user_ors_relationships").trim());
		// The allowed range is 0 to 1000 inclusive. A count of 0 skips the loop and still logs the
		// success message.
		if ((relCount < 0) || (relCount > maxUserDatabasesRel)) {
			// Invalid user ORSes relationship count
			log.error("property "
					+ "MDM.number.of.user_roles_relationships"
					+ " is "
					+ relCount
					+ ". Allowed maximum user ORSes relationships are "
					+ maxUserDatabasesRel
					+ ". Set property "
					+ "MDM.number.of.user_ors_relationships"
					+ " within the limit and try again.");
			log.error("FAILED: assign users to ORS databases failed.");
			// Exit status 1 before any login, so a bad count never touches the server.
			System.exit(1);
		}

		try {
			AdminLogin adminLogin = AutomationUtil.getAdminLogin();
			ConnectionData conn = AutomationUtil.getConnectionData(adminLogin);
			boolean anyErrorFlag = false; // to keep track of registered uses
											// with
											// databases

			for (int i = 0; i < relCount; ++i) {
				log.debug("Processing user ORSes relationship #" + i);

				// Keys are numbered by the loop index, e.g. relationship 0 reads
				// MDM.user_ors_rel.username0. Numbering starts at 0 and must have no gaps up to
				// relCount - 1.
				String username = prop
						.getProperty("MDM.user_ors_rel.username" + i).trim();
				// Each value is a comma list. Every piece is trimmed below, so "A, B" and "A,B"
				// match the same ids.
				String databaseIdArray[] = prop
						.getProperty("MDM.user_ors_rel.databaseIds" + i)
						.trim().split(",");

				boolean errorFlag = false;
				List<ReposUser> userList = new ArrayList<ReposUser>();

				// Users and databases are fetched again for every relationship, so each lookup
				// sees the server's current state.
				Result result = adminLogin.getUsers(conn);
				List<ReposUser> allUsers = (List<ReposUser>) result
						.getResultData();

				boolean userFound = false;
				for (ReposUser user : allUsers) {
					// User names match without regard to case, while database ids below must match
					// exactly.
					if (username.equalsIgnoreCase(user.getUserName())) {
						userFound = true;
						userList.add(user);
						break;
					}
				}

				if (userFound == false) {
					log.error(username + " is not a registered user.");
					errorFlag = true;
				}

				result = adminLogin.getAllDatabases(conn);
				Map databaseMap = (Map) result.getResultData();
				List<ReposDatabase> databaseList = new ArrayList<ReposDatabase>();

				for (String databaseId : databaseIdArray) {
					databaseId = databaseId.trim();
					boolean databaseFound = false;
					Iterator databaseIterator = databaseMap.values().iterator();
					while (databaseIterator.hasNext()) {
						ReposDatabase database = (ReposDatabase) databaseIterator
								.next();
						// skip master database while registering users
						if (database.isMasterDatabase() == false) {
							if (databaseId.equals(database.getDatabaseId())) {
								databaseFound = true;
								databaseList.add(database);
								break;
							}
						}
					}
					if (databaseFound == false) {
						log.error("ORS with databaseId '" + databaseId
								+ "' is not a registered ORS database.");
						errorFlag = true;
					}
				}

				// Each relationship is all-or-nothing: one unknown user or id skips the whole
				// relationship. The loop still goes on with the next one.
				if (errorFlag == true) {
					log.error("As per above warnings, either user is not registered or some of the databaseIds are not registered ORS databases."
							+ " Therefore, this user will not be registered to any the ORS databases.");
					anyErrorFlag = true;
				} else {
					log.debug("Calling AdminLogin.assignUsersToDatabases ejb to register user with ORS databases ...");
					adminLogin.assignUsersToDatabases(conn, userList,
							databaseList);
					log.debug("Called AdminLogin.assignUsersToDatabases ejb...");
					log.debug("User '"
							+ username
							+ "' assigned to to all the ORSes with databaseIds '"
							+ prop.getProperty("MDM.user_ors_rel.databaseIds"
									+ i) + "'.");
				}
			} // End of for loop of user ORSes relationship

			// Failures are logged here and end the process with exit status 1.
			if (anyErrorFlag) {
				log.error("FAILED: Some of the users are not registered with the database. See above errors for complete detail.");
				System.exit(1);
			} else {
				log.info("SUCCESSFUL: Assign Users to ORS Databases operation was successful. Check above logs for warnings in this operation.");
			}

		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			log.error("FAILED: assign users to ORS databases failed.");
			System.exit(1);
		}

	}

	/**
	 * Main function of this class. This class can work in two ways:
	 * <P>
	 * 1. No command line arguments.
	 * <P>
	 * Case: means all arguments are passed from configuration file
	 * automation.properties
	 * <P>
	 * command: java com.valmeto.tools.automation.AssignUsersToDatabases
	 * <P>
	 * In this case user and ORS databaseIds relationship should be present in
	 * configuration file automation.properties.
	 * 
	 * <P>
	 * 2. 2 arguments. <username list> <databaseId list>
	 * <P>
	 * Case: means all arguments are passed from command line. These arguments
	 * should be correct otherwise the main function will exit
	 * <P>
	 * command: java com.valmeto.tools.automation.AssignUsersToDatabases
	 * <username list> <databaseId list>
	 * <P>
	 * In this case user list and ORS databaseId list are separate.
	 * <P>
	 * 
	 * <P>
	 * username list are separated by comma ","
	 * <P>
	 * databaseId list separated by comma ","
	 * <P>
	 * No space will be allowed while giving username list and datbaseId list
	 * 
	 * 
	 */
	public static void main(String[] args) {
		// Any argument count other than 0 or 2 prints usage and exits with status 1.
		if (args.length != 0 && args.length != 2) {
			log.fatal("Usage: AssignUsersToDatabases");
			log.fatal("\t\tIn this case user and ORS databaseIds relationship should be in automation.properties.");
			log.fatal("\t\tOR");
			log.fatal("Usage: AssignUsersToDatabases <list_of_registered_users> <list_of_registered_ORS_databaseIds>");
			log.fatal("              list_of_registered_users with comma delimiter without any space in between.");
			log.fatal("              list_of_registered_ORS_databaseIds with comma delimiter without any space in between.");
			System.exit(1);
		}

		if (args.length == 0) {
			assignUserToDatabaseIdsFromProperties();
			return;
		}

		// The pieces are not trimmed in this path, so "a, b" looks up " b" and fails. That is why
		// the usage text forbids spaces.
		String username[] = args[0].split(",");
		String databaseIdArray[] = args[1].split(",");

		try {
			AdminLogin adminLogin = AutomationUtil.getAdminLogin();
			ConnectionData conn = AutomationUtil.getConnectionData(adminLogin);
			boolean commandLineErrorFlag = false;

			List<ReposUser> userList = new ArrayList<ReposUser>();

			Result result = adminLogin.getUsers(conn);
			List<ReposUser> allUsers = (List<ReposUser>) result.getResultData();

			// A name repeated in the list adds the same user twice to userList.
			for (String un : username) {
				boolean userFound = false;
				for (ReposUser user : allUsers) {
					if (un.equalsIgnoreCase(user.getUserName())) {
						userFound = true;
						userList.add(user);
						break;
					}
				}

				if (userFound == false) {
					log.error(un + " is not a registered user.");
					commandLineErrorFlag = true;
				}
			}

			result = adminLogin.getAllDatabases(conn);
			Map databaseMap = (Map) result.getResultData();
			List<ReposDatabase> databaseList = new ArrayList<ReposDatabase>();

			for (String databaseId : databaseIdArray) {
				boolean databaseFound = false;
				Iterator databaseIterator = databaseMap.values().iterator();
				while (databaseIterator.hasNext()) {
					ReposDatabase database = (ReposDatabase) databaseIterator
							.next();
					// skip master database while registering users
					if (database.isMasterDatabase() == false) {
						if (databaseId.equals(database.getDatabaseId())) {
							databaseFound = true;
							databaseList.add(database);
							break;
						}
					}
				}
				if (databaseFound == false) {
					log.error("ORS with databaseId '" + databaseId
							+ " is not a registered ORS database.");
					commandLineErrorFlag = true;
				}
			}

			// Any single unknown user or id aborts the whole run with status 1 before
			// assignUsersToDatabases is called, so nothing is partially assigned.
			if (commandLineErrorFlag) {
				log.error("As per above errors, either some of the users are not registered or some of the databaseIds are not registered ORS databases. Therefore, no user will be registered to any ORS databases.");
				log.error("Correct users list and databaseIds list in the arguments and try again.");
				System.exit(1);
			}

			log.debug("Calling AdminLogin.assignUsersToDatabases ejb to register users with ORS databases ...");
			// Every listed user is assigned to every listed database in one call.
			adminLogin.assignUsersToDatabases(conn, userList, databaseList);
			log.debug("Called AdminLogin.assignUsersToDatabases ejb...");

			log.info("SUCCESSFUL: Assign all Users listed in first argument assigned to to all ORS databases listed in second argument.");

		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			log.error("FAILED: assign users to ORS databases failed.");
			System.exit(1);
		}
	}
}
