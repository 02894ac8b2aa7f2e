/*
 * Stand-in for JBoss 7's remote naming client: no such server can be had here. It turns the provider URL
 * (remote://host:port) into jnp://host:port and hands on to the JBoss naming client, so the tools
 * reach the stand-in hub of StandInServers when the port setting points at its naming port.
 */
package org.jboss.naming.remote.client;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import standin.JnpHandOver;

public class InitialContextFactory implements javax.naming.spi.InitialContextFactory {

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		return JnpHandOver.getInitialContext(environment, "remote://");
	}
}
