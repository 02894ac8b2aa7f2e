/*
 * Builds a JNDI InitialContext for WebSphere once and caches it. Host and RMI port come from
 * AutomationUtil properties and form a CORBA provider URL.
 */
package com.valmeto.tools.automation;

import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/***
 * Utility class to retrieve Websphere context.
 *
 */
public class WebsphereContext
{
	private static final Logger   log            = Logger.getLogger(WebsphereContext.class);
	
	/**
	 * Websphere-specific initial context, created on first use and cached.
	 */
	private static InitialContext initialContext = null;
	public static InitialContext getInitialContext() throws NamingException
	{
		// Only the first call builds the context, and later calls return the cached instance, so
		// property changes made after that are ignored.
		if (initialContext == null)
		{
			log.debug("Getting initial context for Websphere.");
			Properties prop = AutomationUtil.getProperties();
			// Both keys must be present, because a missing one yields null and trim then throws.
			String hname    = prop.getProperty("websphere.hostname").trim();
			String port     = prop.getProperty("websphere.rmi_port").trim();
	 
			Properties props = new Properties();
			props.put("java.naming.factory.initial", "com.ibm.websphere.naming.WsnInitialContextFactory");
			// For example, host app01 and port 2809 give corbaloc:iiop:app01:2809.
			props.put("java.naming.provider.url", "corbaloc:iiop:" + hname + ":" + port);
			props.put("com.ibm.CORBA.LocalHost", hname);
	 
			initialContext = new InitialContext(props);
		}
		
		return initialContext;
	}


}
