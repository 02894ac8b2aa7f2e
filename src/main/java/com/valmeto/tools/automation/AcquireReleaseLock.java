package com.valmeto.tools.automation;

import com.delos.cmx.server.admin.security.AdminDataSecurity;

import org.apache.log4j.Logger;

public class AcquireReleaseLock {

	final private static Logger log = Logger.getLogger(AcquireReleaseLock.class);
	
	/**
	 * This tools is used to acquire and release lock in automation.
	 * 
	 * It calls the AdminDataSecurity.refreshServerCache ejb method with master database
	 * connection.
	 * 
	 */
	
	public static void main(String[] args) {
		// Failures are logged and end the process with exit status 1, so a caller can tell
		// success from failure by exit code.
		try {

			AdminDataSecurity adminDataSecurity = AutomationUtil.getAdminDataSecurity();
			log.debug("Calling AdminDataSecurity.refreshServerCache ...");
			// The connection comes from the admin login, so the refresh runs against the master
			// database connection.
			adminDataSecurity.refreshServerCache( AutomationUtil.getConnectionData( AutomationUtil.getAdminLogin() ) );
			log.debug("Called AdminDataSecurity.refreshServerCache ...");
			
			log.info("SUCCESSFUL: servercache refresh was successful.");
		} catch (Exception e) {
			e.printStackTrace();
			log.error( e );
			log.error("FAILED: acquire lock and release lock failed.");
			System.exit(1);
		} 
	}
}
