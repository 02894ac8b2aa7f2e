/*
 * Builds a JNDI InitialContext for WebLogic from the automation properties on first use and
 * returns that same cached context on every later call.
 */
package com.valmeto.tools.automation;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class WeblogicContext {

	private static final Logger log = Logger.getLogger(WeblogicContext.class);

	/**
	 * Stays null until the first successful call; once it is set it is never rebuilt, so later
	 * property changes are not picked up.
	 */
	private static  InitialContext initialContext = null;

	public static InitialContext getInitialContext() throws NamingException {

		if(initialContext == null) {
			log.debug("Getting initial context for WebLogic.");
			Properties prop = AutomationUtil.getProperties();
			String host = prop.getProperty("weblogic.hostname").trim();
			String port = prop.getProperty("weblogic.port").trim();
			String login = prop.getProperty("weblogic.login").trim();
			String password = prop.getProperty("weblogic.password");

			// make connection
			Properties props = new Properties();
			props.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
			props.put(Context.PROVIDER_URL, "t3://" + host + ":" + port);
			props.put(Context.SECURITY_PRINCIPAL, login);
			props.put(Context.SECURITY_CREDENTIALS, password);
			props.put(Context.SECURITY_AUTHENTICATION, "strong");

			initialContext = new InitialContext(props);
		}
		return initialContext;
	}

} // WeblogicContext
