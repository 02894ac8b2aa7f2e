/*
 * Deletes hub users named either by a -u command-line argument or by indexed automation
 * properties. main parses the arguments into a map and loads the full user list once through
 * AdminLogin.getUsers. It then hands each requested name to findAndDeleteUser, which matches
 * case-insensitively against that list and deletes the first hit. Names that are not found only
 * produce a warning. A count outside 0 to 1000, or any exception in the deletion phase, exits the
 * JVM with status 1.
 */
package com.valmeto.tools.automation;

import com.delos.cmx.server.admin.AdminLogin;
import com.delos.cmx.server.admin.Result;
import com.delos.cmx.server.datalayer.ConnectionData;
import com.delos.cmx.server.datalayer.repository.ReposException;
import com.delos.cmx.server.datalayer.repository.security.AccessException;
import com.delos.cmx.server.datalayer.repository.security.ReposUser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DeleteUsers 
{
  private static final Logger log = Logger.getLogger(DeleteUsers.class);

  public static void main(String[] args) 
  {
      
    Properties prop = AutomationUtil.getProperties();
    int deleteUserCount = 0;
    
    // An argument starting with -- is stored under the name after the dashes with an empty value.
    // A single-dash flag takes the next argument as its value, so "-u user1" maps -u to user1.
    // Anything else maps to an empty value. An empty-string argument throws
    // StringIndexOutOfBoundsException from charAt(0).
    Map<String, String> argsMap = new HashMap<String, String>();
    for (int i = 0; i < args.length; i++) {
      switch (args[i].charAt(0)) {
	      case '-':
	        if (args[i].length() < 2)
	          throw new IllegalArgumentException("Not a valid argument: " + args[i]);
	        if (args[i].charAt(1) == '-') {
	          if (args[i].length() < 3)
	        	  throw new IllegalArgumentException("Not a valid argument: " + args[i]);
	          argsMap.put(args[i].substring(2, args[i].length()),"");
	        } else {
	          if (args.length-1 == i)
	        	  throw new IllegalArgumentException("Expected arg after: " + args[i]);          
	          argsMap.put(args[i], args[i+1]);
	          i++;
	        }
	        break;
	      default:
	         argsMap.put(args[i],"");
	        break;
      }
    }
    
    Iterator it = argsMap.entrySet().iterator();
    while (it.hasNext()) {
        Map.Entry pair = (Map.Entry)it.next();
        log.info(pair.getKey() + " = " + pair.getValue());
    }
    
    // The property count is read only when -u is absent. With -u the count stays 0 and only the
    // named user is processed.
    if (!argsMap.containsKey("-u")) {
      log.info("-u flag not passed, will get number of users to delete from automation.properties");
      deleteUserCount = Integer.parseInt(prop.getProperty("MDM.number.of.delete.users").trim());
    }
    
    if(deleteUserCount<0 || deleteUserCount>1000){
      log.error("property " + "MDM.number.of.delete.users" + " is " + deleteUserCount + ". Allowed maximum new users are " + 1000 + ". Set property " + "MDM.number.of.delete.users" + " within the limit and try again.");
      log.error("FAILED: Create Users operation failed.");
      System.exit(1);
    }
    log.warn("Users are going to be deleted in this operation even if tasks are assigned to these users.");
    
    try
    { 
      AdminLogin adminLogin = AutomationUtil.getAdminLogin();
      ConnectionData conn = AutomationUtil.getConnectionData(adminLogin);
      
      log.debug("Calling AdminLogin.getUsers ejb to get all the users ...");
      Result result = adminLogin.getUsers(conn);
      log.debug("Called AdminLogin.getUsers ejb to get all the users ...");
      // The list is fetched once, before any deletion, and reused for every lookup.
      List<ReposUser> allUsers = ((List<ReposUser>) result.getResultData());
      
      // logic to delete the user is similar regardless of single user or multiple user
      if (argsMap.containsKey("-u")) {
        String username = argsMap.get("-u");
        log.info("Attempting to delete single user: " + username);
        findAndDeleteUser(adminLogin, conn, allUsers, username);
      } else {
        for (int i=0; i<deleteUserCount; i++)
        {
          log.debug("Processing user #" + i);
          // Keys carry the index as a suffix starting at 0. A missing key throws
          // NullPointerException and aborts the remaining deletions.
          String username = prop.getProperty("MDM.delete.user.username" + i).trim();
          findAndDeleteUser(adminLogin, conn, allUsers, username);
        }
      }
      
      log.info("SUCCESSFUL: Delete Users operation was successful. Check above logs for warnings in this operation.");
    } catch(Exception e){
      e.printStackTrace();
      log.error(e);
      log.error("FAILED: Delete Users operation failed.");
      System.exit(1);
    }
  }
  
  /**
   * Stops at the first case-insensitive match, so each call deletes at most one user. Exceptions
   * from deleteUser propagate to main, which exits.
   */
  private static void findAndDeleteUser(AdminLogin adminLogin, ConnectionData conn, List<ReposUser> allUsers, String userName) throws ReposException, AccessException {
    boolean found = false;
    for (ReposUser user : allUsers) {
      if (user.getUserName().equalsIgnoreCase(userName)) {
        found = true;
        log.debug("Calling AdminLogin.deleteUser ejb to delete user ...");
        adminLogin.deleteUser(conn, user);
        log.debug("Called AdminLogin.deleteUser ejb to delete user ...");
        log.info("Deleted user '" + user.getUserName() + "' in the HUB.");
        break;
      }
    }
    if (!found) {
      log.warn("User '" + userName + "' not found in hub, so it won't be deleted.");
    }
  }
}
