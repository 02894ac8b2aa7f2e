/*
 * Stand-in for WebSphere's naming client: no such server can be had here. It turns the provider URL
 * (corbaloc:iiop:host:port) into jnp://host:port and hands on to the JBoss naming client, so the tools
 * reach the stand-in hub of StandInServers when the port setting points at its naming port.
 */
package com.ibm.websphere.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import standin.JnpHandOver;

public class WsnInitialContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		return JnpHandOver.getInitialContext(environment, "corbaloc:iiop:");
	}
}
