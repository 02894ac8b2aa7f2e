/*
 * Connects to a JBoss 5 server through JNP naming and checks that its JMX adaptor answers.
 * canMakeSocketConnection probes the RMI port with a plain socket, and getInitialContext builds
 * and caches the naming context. lookupTest chains both, then looks up the adaptor and reads the
 * MBean count and server version. main runs lookupTest and exits with status 1 on any exception.
 */
package com.valmeto.tools.automation;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.jboss.jmx.adaptor.rmi.RMIAdaptor;

/**
 * This class creates connection to the JBoss application server.
 * 
 */
public class JbossContext {
    private static final Logger log = Logger.getLogger(JbossContext.class);

    /**
     * Set on the first call to getInitialContext and reused afterwards, so host and port are read
     * only that first time.
     */
    private static InitialContext  initialContext = null;

    public static final String ADAPTOR_NAME = "jmx/invoker/RMIAdaptor";

    /**
     * Returns true or throws. An unreachable host or closed port raises IOException from the
     * Socket constructor, and a non-numeric jboss.rmiport raises NumberFormatException. The socket
     * is only opened and closed, with nothing sent over it.
     */
    public static boolean canMakeSocketConnection() throws IOException {
        Properties prop = AutomationUtil.getProperties();

        String host = prop.getProperty("jboss.hostname").trim();
        String rmi = prop.getProperty("jboss.rmiport").trim();

        log.debug("Try to create socket connection with host " + host + " and port " + rmi + " ...");

        Socket sockConn = new Socket(host, Integer.parseInt(rmi));
        sockConn.close();

        log.debug("Socket connection with host " + host + " and port " + rmi + " is successful.");

        return true;
    }

    /*
     * Returns a Jboss initial context for lookup
     *
     * @param none
     * @exception NamingException
     */
    public static InitialContext getInitialContext() throws NamingException  {
        if(initialContext == null) {
            log.debug("Getting initial context for JBoss 5.");

            Properties prop = AutomationUtil.getProperties();

            String host = prop.getProperty("jboss.hostname").trim();
            String rmi = prop.getProperty("jboss.rmiport").trim();

            Properties jprops = new Properties();
            jprops.put(Context.INITIAL_CONTEXT_FACTORY,
                       "org.jnp.interfaces.NamingContextFactory");
            jprops.put(Context.PROVIDER_URL, "jnp://" + host + ":" + rmi);
            jprops.put(Context.URL_PKG_PREFIXES, "org.jboss.naming" +
                       ":" + "org.jnp.interfaces");
            // Socket timeout of 5000 ms for the naming client, so a server that accepts the
            // connection but never answers fails instead of hanging.
            jprops.put("jnp.sotimeout", "5000");

            initialContext = new InitialContext(jprops);

            log.debug("created context for " + host + " with rmi port " + rmi + ".");
        }
        return initialContext;
    }

    /*
     * Test lookup to find the Jboss MBeanServer.
     *
     * @exception Exception
     */
    public void lookupTest() throws Exception {
        // The socket probe runs first, so an unreachable port fails with a plain IOException
        // before the naming layer is involved.
        canMakeSocketConnection();

        InitialContext ctx = getInitialContext();

        Object obj = ctx.lookup(ADAPTOR_NAME);

        log.debug("Lookup for JMX adaptop " + ADAPTOR_NAME + " is succssful.");

        // Any other object type bound under the adaptor name becomes an exception, which main
        // turns into exit status 1.
        if (obj instanceof RMIAdaptor) {
            MBeanServerConnection server = (MBeanServerConnection) obj;

            log.debug("no of mbeans = " + server.getMBeanCount());
 
            ObjectName systemName = new ObjectName("jboss.system:type=Server");
            String version = (String)server.getAttribute( systemName, "Version");
            log.debug("jboss version = " + version);
        } else {
            throw new Exception("Object is not RMIAdaptor type ...");
        }
    }
 
    /**
     * The main method.
     *
     * @param args
     */
    public static void main(String[] args) {
        try {
            JbossContext jc = new JbossContext();
            jc.lookupTest();

            log.info("SUCCESSFUL: Getting JBoss initialContext was successful.");
        } catch (Exception se) {
            se.printStackTrace();
            log.error(se);
            log.error("FAILED: Connection to Jboss failed.");
            System.exit(1);
        }
    }
}
