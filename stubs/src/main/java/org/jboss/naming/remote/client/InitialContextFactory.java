/*
 * Stand-in for JBoss 7's remote naming client: no such server can be had here. It turns the provider URL
 * (remote://host:port) into jnp://host:port and hands on to the JBoss naming client, so the tools
 * reach the stand-in hub of StandInServers when the port setting points at its naming port.
 * A scoped EJB client context (org.jboss.ejb.client.scoped.context=true) reaches the server through the
 * connection that remote.connections names, so its host, port, username and password must be given.
 */
package org.jboss.naming.remote.client;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import standin.JnpHandOver;

public class InitialContextFactory implements javax.naming.spi.InitialContextFactory {

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		Hashtable<Object, Object> env = new Hashtable<Object, Object>(environment);
		if ("true".equals(environment.get("org.jboss.ejb.client.scoped.context"))) {
			String connection = "remote.connection." + environment.get("remote.connections") + ".";
			for (String key : new String[] { "host", "port", "username", "password" }) {
				if (environment.get(connection + key) == null) {
					throw new NamingException("No EJB receiver: the scoped context has no " + connection + key);
				}
			}
			env.put(Context.PROVIDER_URL, "remote://" + environment.get(connection + "host") + ":"
					+ environment.get(connection + "port"));
		}
		return JnpHandOver.getInitialContext(env, "remote://");
	}
}
