/*
 * Stand-in for the hub's servers: the application server that holds its admin beans, its master
 * database and the LDAP directory. None of them can be had here, so this starts, on the ports of
 * automation.properties:
 *   - the JBoss naming server (jnpserver) on jboss.rmiport, with the beans of the in-memory
 *     StandInHub and jmx/invoker/RMIAdaptor bound under the names the tools look up;
 *   - an H2 TCP server on MDM.master_database.portnumber holding the master database, loaded from
 *     stubs/seed/master-db.sql;
 *   - an UnboundID in-memory LDAP server on the port of LDAP.Server, loaded from
 *     stubs/seed/directory.ldif.
 * Usage: java -cp "target/classes:target/lib/*" standin.StandInServers [automation.properties]
 */
package standin;

import com.delos.cmx.server.admin.AdminLock;
import com.delos.cmx.server.admin.AdminLogin;
import com.delos.cmx.server.admin.security.AdminDataSecurity;
import com.siperian.sif.server.ejb.AdminSif;

import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.apache.log4j.Logger;
import org.h2.tools.Server;
import org.jboss.jmx.adaptor.rmi.RMIAdaptor;
import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class StandInServers {

	private static final Logger log = Logger.getLogger(StandInServers.class);

	public static final String SEED_DIRECTORY = "stubs/seed/";

	/** JNDI name prefixes of the beans for JBoss, WebLogic and WebSphere, as the tools build them. */
	static final String JBOSS_PREFIX = "/siperian-mrm/siperian-ejb/";
	static final String WLS_PREFIX = "/global/siperian-mrm/siperian-ejb/";
	static final String WAS_PREFIX = "ejb/siperian-mrm.ear/siperian-ejb.jar/";

	/** Exported objects stay referenced here, so the RMI runtime keeps them. */
	private static final List<Object> exported = new ArrayList<Object>();

	/** The remote side of a bound bean: one call of its interface. */
	public interface RemoteBean extends Remote {
		Object invoke(String method, Class<?>[] types, Object[] args) throws Exception;
	}

	/** Runs each call on the target through the given interface; exceptions go back as themselves. */
	static class BeanTarget implements RemoteBean {
		private final Object target;
		private final Class<?> type;

		BeanTarget(Object target, Class<?> type) {
			this.target = target;
			this.type = type;
		}

		public Object invoke(String method, Class<?>[] types, Object[] args) throws Exception {
			try {
				return type.getMethod(method, types).invoke(target, args);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof Exception) {
					throw (Exception) e.getCause();
				}
				throw e;
			}
		}
	}

	/** The bound, serializable side: forwards every call of the proxy over RMI. */
	static class Forwarder implements InvocationHandler, Serializable {
		private static final long serialVersionUID = 1L;
		private final RemoteBean remote;

		Forwarder(RemoteBean remote) {
			this.remote = remote;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(this, args);
			}
			return remote.invoke(method.getName(), method.getParameterTypes(), args);
		}
	}

	private static Object proxyOf(Object target, Class<?> callType, Class<?> proxyType) throws IOException {
		BeanTarget beanTarget = new BeanTarget(target, callType);
		exported.add(beanTarget);
		RemoteBean stub = (RemoteBean) UnicastRemoteObject.exportObject(beanTarget, 0);
		return Proxy.newProxyInstance(proxyType.getClassLoader(), new Class<?>[] { proxyType }, new Forwarder(stub));
	}

	/** Binds the object, creating the subcontexts of the name first. */
	private static void bind(Context ctx, String name, Object object) throws Exception {
		String[] parts = name.replaceFirst("^/", "").split("/");
		Context sub = ctx;
		for (int i = 0; i < parts.length - 1; i++) {
			try {
				sub = (Context) sub.lookup(parts[i]);
			} catch (NameNotFoundException e) {
				sub = sub.createSubcontext(parts[i]);
			}
		}
		sub.rebind(parts[parts.length - 1], object);
	}

	private static void bindBean(Context ctx, String bean, Class<?> type, Object hub) throws Exception {
		Object proxy = proxyOf(hub, type, type);
		bind(ctx, JBOSS_PREFIX + bean + "!" + type.getName(), proxy);
		bind(ctx, WLS_PREFIX + bean, proxy);
		bind(ctx, WAS_PREFIX + bean + "#" + type.getName(), proxy);
	}

	/** The JBoss server MBean the JbossContext check reads. */
	public interface ServerMBean {
		String getVersion();
	}

	private static void startNaming(Properties prop, StandInHub hub) throws Exception {
		String host = prop.getProperty("jboss.hostname").trim();
		int port = Integer.parseInt(prop.getProperty("jboss.rmiport").trim());
		System.setProperty("java.rmi.server.hostname", host);

		// the naming bean reads the default environment of this JVM when it starts
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		NamingBeanImpl naming = new NamingBeanImpl();
		naming.start();
		Main main = new Main();
		main.setNamingInfo(naming);
		main.setBindAddress(host);
		main.setPort(port);
		main.start();
		exported.add(main);

		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		env.put(Context.PROVIDER_URL, "jnp://" + host + ":" + port);
		Context ctx = new InitialContext(env);
		bindBean(ctx, "AdminLoginBean", AdminLogin.class, hub);
		bindBean(ctx, "AdminDataSecurityBean", AdminDataSecurity.class, hub);
		bindBean(ctx, "AdminLockBean", AdminLock.class, hub);
		bindBean(ctx, "AdminSifBean", AdminSif.class, hub);

		// The version is fixed here, while the jboss.system:type=Server MBean of a real JBoss
		// server reports the version it is running.
		ManagementFactory.getPlatformMBeanServer().registerMBean(
				new StandardMBean((ServerMBean) () -> "5.1.0.GA (stand-in)", ServerMBean.class),
				new ObjectName("jboss.system:type=Server"));
		bind(ctx, "jmx/invoker/RMIAdaptor",
				proxyOf(ManagementFactory.getPlatformMBeanServer(), MBeanServerConnection.class, RMIAdaptor.class));
		log.info("Naming server with the hub's beans listens on " + host + ":" + port + ".");
	}

	private static final AtomicLong keyCount = new AtomicLong();

	/** cmxlb.generate_key of the master database: a new key for the type on each call. */
	public static String generateKey(String type, String count) {
		return generateSystemKey(type);
	}

	/** generate_key of the master database: a new key for the type on each call. */
	public static String generateSystemKey(String type) {
		return type.trim() + "." + Long.toString(keyCount.incrementAndGet(), 36).toUpperCase();
	}

	private static void startDatabase(Properties prop) throws Exception {
		String port = prop.getProperty("MDM.master_database.portnumber").trim();
		String service = prop.getProperty("MDM.master_database.servicename").trim();
		// this connection stays open, so the in-memory database lives as long as the stand-in
		Connection keep = DriverManager.getConnection("jdbc:h2:mem:" + service + ";MODE=Oracle",
				prop.getProperty("MDM.master_database.username").trim(),
				prop.getProperty("MDM.master_database.password").trim());
		keep.createStatement().execute("RUNSCRIPT FROM '" + SEED_DIRECTORY + "master-db.sql'");
		exported.add(keep);
		Server.createTcpServer("-tcpPort", port).start();
		log.info("Master database '" + service + "' listens on port " + port + ".");
	}

	private static void startDirectory(Properties prop) throws Exception {
		int port = URI.create(prop.getProperty("LDAP.Server").trim()).getPort();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials(prop.getProperty("LDAP.Username").trim(),
				prop.getProperty("LDAP.Password").trim());
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, SEED_DIRECTORY + "directory.ldif");
		directory.startListening();
		exported.add(directory);
		log.info("LDAP directory listens on port " + port + ".");
	}

	/** Starts every stand-in on the ports of the settings; returns the hub. */
	public static StandInHub start(Properties prop) throws Exception {
		Properties seed = new Properties();
		seed.load(new FileReader(SEED_DIRECTORY + "hub.properties"));
		StandInHub hub = new StandInHub(seed);
		startNaming(prop, hub);
		startDatabase(prop);
		startDirectory(prop);
		return hub;
	}

	public static void main(String[] args) throws Exception {
		Properties prop = new Properties();
		prop.load(new FileReader(args.length > 0 ? args[0] : "automation.properties"));
		start(prop);
		log.info("Stand-in servers are ready. Stop them with Ctrl-C.");
		Thread.sleep(Long.MAX_VALUE);
	}
}
