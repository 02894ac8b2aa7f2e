/*
 * Reads a batch of user definitions from the automation properties and creates each one in the hub
 * through the AdminLogin remote interface. main validates the user count and obtains AdminLogin
 * and ConnectionData from AutomationUtil. Then, for each index, it reads the indexed keys and runs
 * userValidation, which also asks the hub whether the username exists. Only a user that passes is
 * built as a ReposUser and committed. substringAndTrim clips name and email fields to fixed widths
 * before they are set. A bad count or any exception exits the JVM with status 1, while a failed
 * validation only skips that user.
 */
package com.valmeto.tools.automation;

import com.delos.cmx.server.Initialization;
import com.delos.cmx.server.admin.AdminLogin;
import com.delos.cmx.server.admin.Result;
import com.delos.cmx.server.datalayer.ConnectionData;
import com.delos.cmx.server.datalayer.repository.ReposException;
import com.delos.cmx.server.datalayer.repository.security.AccessException;
import com.delos.cmx.server.datalayer.repository.security.ReposUser;

import java.rmi.RemoteException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CreateUsers {
    private static final Logger log = Logger.getLogger(CreateUsers.class);

    /**
     * Returns true only when first, last and user names are non-empty, a password is present for
     * internal users, and the hub reports no existing user with this name. Each rejection is
     * logged as a warning and returned as false rather than thrown. Arguments are not
     * null-checked, so callers must pass non-null strings.
     */
    public static boolean userValidation(AdminLogin adminLogin, ConnectionData conn, String fname, String lname, String uname, String password, boolean isExternal) throws RemoteException, ReposException, AccessException{
        if (fname.length() == 0 || lname.length() == 0 || uname.length() == 0){
            log.warn("Either firstname or lastname or username is empty.");
            return false;
        }
        if (!isExternal && password.length() == 0) {
           log.warn("Password is empty.");
           return false;
        }
        log.debug("Calling AdminLogin.doesUserNameExist ejb to check if user already exists in the Hub ...");
        // The remote lookup comes after the local checks, so empty fields are rejected without a
        // round trip to the hub.
        Result result = adminLogin.doesUserNameExist(conn, uname);
        log.debug("Called AdminLogin.doesUserNameExist ejb to check if user already exists in the Hub ...");
        // The result data is cast to Boolean. Any other type throws ClassCastException, which
        // reaches main's catch block and aborts the whole run.
        boolean isDuplicate = ((Boolean)result.getResultData()).booleanValue();
        if (isDuplicate) {
         log.warn("'" + uname + "' user already exists in HUB. This user won't be created again.");
         return false;
        }

     return true;
    }

    /**
     * Cuts to maxLength characters first and trims afterwards, so leading spaces count toward the
     * limit. With maxLength 5, "  abcdef" becomes "  abc" and then "abc". Null input yields an
     * empty string rather than null.
     */
    public static String substringAndTrim(String inputString, int maxLength){
        String output ="";
        if (inputString != null) {
           if (inputString.length() > maxLength) {
              output = inputString.substring(0, maxLength);
              log.warn("maxLength is: " + maxLength + ". " + inputString + " TRIMMED to: " + output) ;
           } else {
              output = inputString;
           }
        }

        return output.trim();
    }

    public static void main(String[] args) {
        Properties prop = AutomationUtil.getProperties();
        // The count key must be present and numeric, or this line throws before the range check.
        // Values 0 to 1000 inclusive pass, and 0 creates nothing.
        int newUserCount=Integer.parseInt(prop.getProperty("MDM.number.of.new.users").trim());
        if(newUserCount<0 || newUserCount>1000){
          log.error("property " + "MDM.number.of.new.users" + " is " + newUserCount + ". Allowed maximum new users are " + 1000 + ". Set property " + "MDM.number.of.new.users" + " within the limit and try again.");
          log.error("FAILED: Create Users operation failed.");
          System.exit(1);
        }
        try{
          AdminLogin adminLogin = AutomationUtil.getAdminLogin();
          ConnectionData conn = AutomationUtil.getConnectionData(adminLogin);

          // Standalone initialization runs after the remote handles are obtained and before any
          // ReposUser is built.
          Initialization.performInitializationForStandAlone();

          for (int i=0; i<newUserCount; i++)
          {
             log.debug("Processing user #" + i);

             // Keys carry the index as a suffix starting at 0, so the first user's first name is
             // under the key ending in firstname0. A missing first name, last name or username key
             // throws NullPointerException and ends the whole run. A missing middle name becomes
             // empty instead.
             String firstname = prop.getProperty("MDM.new.user.firstname" + i).trim();
             String middlename = prop.getProperty("MDM.new.user.middlename" + i);
             if (middlename == null) {
                middlename = "";
             } else {
                middlename = middlename.trim();
             }
             String lastname = prop.getProperty("MDM.new.user.lastname" + i).trim();
             String username = prop.getProperty("MDM.new.user.username" + i).trim();

             String externalAuthentication = prop.getProperty("MDM.new.user.isExternalAuthentication" + i);
             // Only a value of Y, in any case and after trimming, marks the user as externally
             // authenticated. An absent key or any other value means internal.
             boolean isExternal = (externalAuthentication == null) ? false : externalAuthentication.trim().toUpperCase().equals("Y");

             String password = "";
             // Internal users must have a password key and get their username lowercased. External
             // usernames keep their case. The duplicate check below runs on this final form.
             if (!isExternal) {
                password = prop.getProperty("MDM.new.user.password" + i).trim();
                username = username.toLowerCase();
             }

             boolean blnCreateUser = userValidation(adminLogin, conn, firstname, lastname, username, password, isExternal);

             if (!blnCreateUser) {
                log.warn("Validation for above user failed. No further processing will be done for this user.");
             } else {
                ReposUser user = ReposUser.createUser(username, password);

                if (prop.getProperty("MDM.new.user.email" + i) != null) {
                   String emailAddress = prop.getProperty("MDM.new.user.email" + i).trim();
                   // Email is clipped to 100 characters. A missing email key is only warned about,
                   // and the user is still committed.
                   user.setEmailAddress(substringAndTrim(emailAddress, 100));
                   log.debug("Setting email as " + substringAndTrim(emailAddress, 100));
                } else {
                   log.warn("WARNING!!! MDM.new.user.email not found.  Email is a required property for MDM 10.2+");
                }

                // Widths of 30, 30 and 50 are applied here, after validation, so userValidation
                // saw the untruncated names.
                user.setFullName(substringAndTrim(firstname, 30), substringAndTrim(middlename, 30), substringAndTrim(lastname, 50));

                // Without a database id the master database becomes the default. Otherwise the
                // trimmed id is resolved through AutomationUtil.getOrsDatabase.
                String databaseId = prop.getProperty("MDM.new.user.defaultDatabaseId" + i);
                if (databaseId == null) {
                   user.setDefaultDatabase(AutomationUtil.getMasterDatabase(adminLogin, conn));
                } else {
                   user.setDefaultDatabase(AutomationUtil.getOrsDatabase(adminLogin, conn, databaseId.trim()));
                }

                user.setExternallyAuthenticated(isExternal);

                // The flag is read back from the user rather than from isExternal. For external
                // users the private password policy is switched off.
                if (user.isExternallyAuthenticated()) {
                   user.setPrivatePasswordPolicyEnabled(false);
                }

                // Administrator rights are granted only for a value of Y in any case. Any other
                // value leaves the user object's administrator setting untouched.
                if (prop.getProperty("MDM.new.user.isAdministrator" + i) != null) {
                   String adminPropValue = prop.getProperty("MDM.new.user.isAdministrator" + i).trim().toUpperCase();
                   boolean isAdmin = (adminPropValue == null) ? false : adminPropValue.equals("Y");

                   if (isAdmin) {
                      log.debug("Setting user " + username + " as administrator.");
                      user.setAsAdministrator(true);
                   }
                }

                log.debug("Calling AdminLogin.commitUser ejb to commit user ...");
                Result result = adminLogin.commitUser(conn, user);
                log.debug("Called AdminLogin.commitUser ejb to commit user ...");
                // The object returned by commitUser replaces the local one, so the logged name is
                // the one the hub returned.
                user = (ReposUser)result.getResultData();
                log.debug("Created user '" + user.getUserName() + "' in the HUB.");
             }
          }
          log.info("SUCCESSFUL: Create Users operation was successful. Check above logs for warnings in this operation.");
        }catch(Exception e){
          e.printStackTrace();
          log.error(e);
          log.error("FAILED: Create Users operation failed.");
          System.exit(1);
        }
    }

}
