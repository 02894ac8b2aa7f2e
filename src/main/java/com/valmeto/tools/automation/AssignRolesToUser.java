package com.valmeto.tools.automation;

import com.delos.cmx.server.admin.AdminLogin;
import com.delos.cmx.server.admin.Result;
import com.delos.cmx.server.admin.security.AdminDataSecurity;
import com.delos.cmx.server.datalayer.ConnectionData;
import com.delos.cmx.server.datalayer.repository.security.ReposSamRole;
import com.delos.cmx.server.datalayer.repository.security.ReposUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This tools is used to assign roles to 1 or more user.
 */
public class AssignRolesToUser {

	final private static Logger log = Logger.getLogger(AssignRolesToUser.class);

	/**
	 * Returns false only for an empty username or databaseId; an empty role list is accepted and
	 * means all roles are removed from the user.
	 */
	public static boolean validation(String username, String databaseId, String[] roles) {
		if (username.length() == 0) {
			log.warn("username is empty.");
			return false;
		}

		if (databaseId.length() == 0) {
			log.warn("databaseId is empty.");
			return false;
		}
		
		// split(",") on an empty string yields one empty element, so a blank roles property shows
		// up as roles[0] being empty, not as a zero-length array.
		if (roles.length == 0 || roles[0].trim().length() == 0) {
			log.info("Roles are not provided for user '" + username + "' in database id '" + databaseId +
					"'. Hence, all the roles will be removed for this user.");
		}

		int count = 0;
		for(String role: roles)
			log.debug( "\t" + (++count) + " - role name - " + role);
		
		return true;
	}
	
	
	/**
	 * This tools is used to assign more than 1 roles to a user.
	 * 
	 * List of user role relationships will be specified in configuration file.
	 * 
	 * Following operation are performed to assign roles to user.
	 * 
	 * a) List of roles are reterived from the specified database. Using the search roles name specified in configuration file
	 * a list of ReposSamRole will be created.
	 * 
	 * b) AdminDataSecurity.updateSamRolesByUser call is made to assign roles to users in specified database.
	 * 
	 * c) After assigning roles to the user, server cache refresh is performed.
	 */
	
	public static void main(String[] args) {
		Properties prop = AutomationUtil.getProperties();

		int relCount = Integer.parseInt( prop.getProperty("MDM.number.of.user_roles_relationships").trim() );
		// Checked before any connection is made; a count outside 0 to 1000 ends the run with
		// status 1.
		if(relCount < 0 || relCount > 1000) {
			log.error("property MDM.number.of.user_roles_relationships is " + relCount +
					". Allowed maximum user role relationships are " + 1000 +
					". Set property " + "MDM.number.of.user_roles_relationships" + " within the limit and try again.");
			log.error("FAILED: Assign roles to user operation failed.");
			System.exit(1);
		}
			
		
		try {
			AdminLogin adminLogin = AutomationUtil.getAdminLogin();
			AdminDataSecurity adminDataSecurity = AutomationUtil.getAdminDataSecurity();

			ConnectionData conn = AutomationUtil.getConnectionData(adminLogin);
			boolean anyErrorFlag = false;
			
			for(int i = 0; i < relCount; ++i) {
				log.debug("Processing user roles relationship #" + i);
				
				String username = prop.getProperty("MDM.user_roles_rel.username" + i).trim();
				
				String databaseId = prop.getProperty("MDM.user_roles_rel.databaseId" + i).trim();
				
				String[] rolenames = prop.getProperty("MDM.user_roles_rel.roles" + i).trim().split(",");
				
				/**
				 * run validation on supplied username, databaseId and roles.
				 */
				if ( !validation(username, databaseId, rolenames) ) {
					// in case of any validation error continue with the next command
					log.warn("Validation for above user roles relationship failed." +
							"No further processing will be done for this user. User for #" + i + 
							"will not be assigned to any roles.");
					
					// A failed validation only logs a warning and does not set anyErrorFlag, so
					// the run can still report success.
					continue;
				}
				 
				/**
				 * Create ConnectionData of the specified database id
				 */
				ConnectionData orsConn = AutomationUtil.getOrsConnectionData(adminLogin, conn, databaseId);
				
				if(orsConn != null) {
					/** Validate username with hub. In case user name does not exist, note it and continue with next user.
					 * 
					 */
					Result result = adminLogin.getUsers(orsConn);
					@SuppressWarnings("unchecked")
					List<ReposUser> allUsers = (List<ReposUser>) result.getResultData();
					
					// search user by the specified username
					ReposUser processingUser = null;
					for(ReposUser user: allUsers) {
						// User names are matched ignoring case, while role names below are matched
						// exactly after trimming.
						if(username.equalsIgnoreCase(user.getUserName())) {
							processingUser = user;
							break;
						}
					}
					
					if(processingUser == null) {
						// Note the missing user name and continue with next user assignment.
						log.warn("Username '" + username + "' is not a valid user in hub. " +
								"No further processing will be done for this user. User for #" + i + 
								"will not be assigned to any roles.");
						
						// A user missing from the hub is also only a warning and does not mark the
						// run as failed.
						continue;
					}

					/**
					 * Create list of ReposSamRole object that represent roles specified for user in the
					 * configuration file. Get all the roles from the specified database and match them
					 * by name with the supplied roles; unknown role names are skipped.
					 */
										
					List<ReposSamRole> allRoles = adminDataSecurity.getSamRoles( orsConn );
					List<ReposSamRole> roles = new ArrayList<ReposSamRole>();
					
					// Role names not found in the database are silently dropped, so the user ends
					// up with only the roles that matched.
					for(String orgRolename: rolenames) {
						String rolename = orgRolename.trim();
						for(ReposSamRole role: allRoles) {
							if ( rolename.equals( role.getName() ) ) {
								roles.add(role);
								break;
							}
						}
					}
					
					/**
					 * Call AdminDataSecurity ejb to assign all the above roles to the specified user
					 */
					log.debug( "Calling AdminDataSecurity.updateSamRolesByUser ejb assign roles to user with its primary key '" 
							+ processingUser.getPrimaryKey() +"' ..." );
					// The roles list replaces the user's assignments; an empty list removes all of
					// them.
					adminDataSecurity.updateSamRolesByUser( orsConn, roles, processingUser.getPrimaryKey() );
					log.debug( "Called AdminDataSecurity.updateSamRolesByUser ejb ..." );
					
					/**
					 * refresh cache to get the user role data reflected in hub.
					 */
					log.debug("Calling AdminDataSecurity.refreshServerCache ...");
					// The cache is refreshed after each user's update so the new role data shows
					// up in the hub.
					adminDataSecurity.refreshServerCache( orsConn );
					log.debug("Called AdminDataSecurity.refreshServerCache ...");
				} else {
					log.error(databaseId + " is not a registered ORS. Try again with valid databaseId.");
					// Only an unregistered database id marks the whole run as failed; processing
					// continues with the next relationship.
					anyErrorFlag = true;
				}
			} // end - for loop for all user role relationships
			
			if (anyErrorFlag) {
				log.error("FAILED: Some of the database ids are not correct or not registered with master database. See above for complete detail.");
				System.exit(1);
			} else {
				log.info("SUCCESSFUL: Assign roles to user operation was successful. Check above logs for warnings in this operation.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			log.error( e );
			log.error("FAILED: Assign roles to user operation failed.");
			System.exit(1);
		} 
	}
}
