/*
 * Stand-in for WebLogic's naming client: no such server can be had here. It turns the provider URL
 * (t3://host:port) into jnp://host:port and hands on to the JBoss naming client, so the tools
 * reach the stand-in hub of StandInServers when the port setting points at its naming port.
 */
package weblogic.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import standin.JnpHandOver;

public class WLInitialContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		return JnpHandOver.getInitialContext(environment, "t3://");
	}
}
