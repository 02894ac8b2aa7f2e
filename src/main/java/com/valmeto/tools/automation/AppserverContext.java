/*
 * Picks and caches one JNDI InitialContext for the application server named in the automation
 * properties, then builds server-specific names to look up EJB interfaces. getInitialContext reads
 * appserver.type and appserver.version once, chooses a context helper and sets one server flag.
 * lookup and isJboss7Appserver call it first, so the flags are set before being read; main only
 * tests that a context can be obtained.
 */
package com.valmeto.tools.automation;

import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Logger;

public class AppserverContext {

	final private static Logger log = Logger.getLogger(AppserverContext.class);

	/** JNDI name prefixes for jboss, weblogic and websphere deployment */
	final static String JBOSS_APP_CONTEXT = "/siperian-mrm/siperian-ejb/";
	final static String WLS_NAME_PREFIX = "/global/siperian-mrm/siperian-ejb/";
	final static String WAS_APP_PREFIX= "ejb/siperian-mrm.ear/siperian-ejb.jar/";
	/**
	 * Set on the first call and reused afterwards; nothing here synchronizes that first call.
	 */
	private static InitialContext initialContext = null;
	private static boolean isJboss7 = false;
	private static boolean isWebLogic = false;
	private static boolean isWebSphere = false;

	public static InitialContext getInitialContext() throws NamingException {
		if (initialContext == null) {
			Properties prop = AutomationUtil.getProperties();

			String appserverType = prop.getProperty("appserver.type");
			// With no type set, the JBoss 5 context is used and no flag is set, so lookup builds
			// JBoss-style names.
			if (appserverType == null) { // preserve default behavior with Jboss-5
				log.info("Default appserver type is jboss version 5.");
				initialContext = JbossContext.getInitialContext();
			} else {
				appserverType = appserverType.trim().toLowerCase();
				String appserverVersion = prop.getProperty("appserver.version");

				if (appserverType.equals("jboss")) {
					// A missing version or one starting with "5" selects JBoss 5; any other value,
					// such as "7.1", selects the JBoss 7 context.
					if (appserverVersion == null || appserverVersion.trim().startsWith("5")) {
						initialContext = JbossContext.getInitialContext();
					} else {
						initialContext = Jboss7Context.getInitialContext();
						isJboss7 = true;
					}
				} else if (appserverType.equals("weblogic")) {
					initialContext = WeblogicContext.getInitialContext();
					isWebLogic = true;
				} else if (appserverType.equals("websphere")) {
					initialContext = WebsphereContext.getInitialContext();
					isWebSphere = true;
				} else {
					log.error("appserver type '" + appserverType + "' is not allowed. " +
							"appsever type should be either jboss, weblogic or websphere." +
							"Correct appserver.type in automation.properties and try again.");
					// An unknown type ends the process with status 1 rather than throwing to the
					// caller.
					System.exit(1);
				}
			}
		}
		return initialContext;
	}

	public static boolean isJboss7Appserver() throws NamingException {
		// Called only so that the flag below has been set.
		getInitialContext();
		return isJboss7;
	}

	public static Object lookup(String name, Class interfaceCl) throws NamingException {
		InitialContext ctx = getInitialContext();
		if (isWebLogic) {
			return interfaceCl.cast(ctx.lookup(WLS_NAME_PREFIX + name));
		} else if (isWebSphere) {
			// For name "X" and interface a.B this looks up
			// "ejb/siperian-mrm.ear/siperian-ejb.jar/X#a.B", then narrows the remote stub before
			// casting.
			Object bean = ctx.lookup(WAS_APP_PREFIX + name + '#' + interfaceCl.getName());
			return interfaceCl.cast(PortableRemoteObject.narrow(bean, interfaceCl));
		} else {
			// Gives "/siperian-mrm/siperian-ejb/X!a.B"; both JBoss versions and the default case
			// use this form.
			return interfaceCl.cast(ctx.lookup(JBOSS_APP_CONTEXT + name + '!' + interfaceCl.getName()));
		}
	}

	public static void main(String[] args) {
		try {
			InitialContext ctx = AppserverContext.getInitialContext();

			if (ctx != null)
				log.info("SUCCESSFUL: Getting Appsever initialContext was successful.");
			else
				log.info("FAILED: Getting Appsever initialContext failed.");
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			log.error("FAILED: Connection to appserver failed.");
			System.exit(1);
		}
	}

}
