/*
 * Stand-in helper for the client-side naming factories of WebLogic, WebSphere and JBoss 7: their
 * servers cannot be had here, so each factory turns its provider URL into jnp://host:port and
 * hands on to the JBoss naming client, which reaches the stand-in hub of StandInServers.
 */
package standin;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;

import org.jnp.interfaces.NamingContextFactory;

public class JnpHandOver {

	/** The provider URL must start with the given scheme prefix, e.g. "t3://" for t3://host:port. */
	public static Context getInitialContext(Hashtable<?, ?> environment, String scheme) throws NamingException {
		Hashtable<Object, Object> env = new Hashtable<Object, Object>(environment);
		String url = (String) environment.get(Context.PROVIDER_URL);
		env.put(Context.PROVIDER_URL, "jnp://" + url.substring(scheme.length()));
		env.put(Context.INITIAL_CONTEXT_FACTORY, NamingContextFactory.class.getName());
		return new NamingContextFactory().getInitialContext(env);
	}
}
