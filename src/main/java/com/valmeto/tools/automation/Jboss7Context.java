/*
 * Builds and caches a JNDI InitialContext for remote lookups on a JBoss 7 server, using the host
 * and remote port from the automation properties. The context is created on the first call to
 * getInitialContext and kept in a static field, and later calls return that same object. Property
 * changes after that first call therefore have no effect. When cmx.jboss7.security.enabled is
 * true, credentials and SASL options go both into a process-wide EJB client selector and into the
 * naming properties of a scoped context.
 */
package com.valmeto.tools.automation;

import com.delos.cmx.server.admin.AdminLogin;

import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.jboss.ejb.client.ContextSelector;
import org.jboss.ejb.client.EJBClientConfiguration;
import org.jboss.ejb.client.EJBClientContext;
import org.jboss.ejb.client.PropertiesBasedEJBClientConfiguration;
import org.jboss.ejb.client.remoting.ConfigBasedEJBClientContextSelector;

/**
 * This class creates connection to the JBoss 7 application server.
 * 
 */

public class Jboss7Context {
    private static final Logger log = Logger.getLogger(Jboss7Context.class);
    /**
     * Shared cache for getInitialContext; it stays null until an InitialContext has been
     * constructed.
     */
    private static InitialContext  initialContext = null;
  

    /**
     * REMOTE_CONNECTION and CONFIG_PREFIX combine into keys such as
     * remote.connection.default.host. CONFIG_PREFIX is also the connection name listed under
     * remote.connections, which ties those keys to that connection.
     */
    public static final String REMOTE_CONNECTION = "remote.connection.";
    public static final String FALSE  = "false";
    public static final String TRUE = "true";
    public static final String CONFIG_PREFIX  = "default";
      

    /**
     * Logs every string property as name=value, but shows asterisks instead of the value when the
     * name ends in .password, e.g. remote.connection.default.password.
     */
    private static void printProperties(Properties prop){
        log.info("--------------------------------------------------------------");
        Set<String> set = prop.stringPropertyNames();
        for (String name: set){
            log.info( "    " + name +"=" + (name.endsWith(".password") ? "********" : prop.getProperty(name))) ; 
        }
        log.info("--------------------------------------------------------------");
    }
    
    /*
     * Returns a Jboss initial context for lookup
     *
     * @param none
     * @exception NamingException
     */

    public static InitialContext getInitialContext() throws NamingException  {
        if(initialContext == null) {
            log.debug("Getting initial context for JBoss 7.");

            Properties prop = AutomationUtil.getProperties();

            // If jboss.hostname or jboss.remote_port is missing, trim throws NullPointerException
            // before any context exists.
            String host = prop.getProperty("jboss.hostname").trim();
            String remotePort = prop.getProperty("jboss.remote_port").trim();

            Properties jprops = new Properties();
            jprops.put(Context.INITIAL_CONTEXT_FACTORY,
                       "org.jboss.naming.remote.client.InitialContextFactory");
            jprops.put(Context.PROVIDER_URL, "remote://" + host + ":" + remotePort);
            jprops.put(Context.URL_PKG_PREFIXES, "org.jboss.ejb.client.naming");
            jprops.put("jboss.naming.client.ejb.context", TRUE);

            // Setting this as a system property affects every InitialContext created later in this
            // JVM, not only this one.
            System.setProperty("java.naming.factory.url.pkgs", "org.jboss.ejb.client.naming");

            String jbossSecurity = 
                prop.getProperty("cmx.jboss7.security.enabled");
            boolean jbossSecurityFlag = false;
            // Security is on only for the value true, ignoring case and surrounding spaces. An
            // absent property or any other value builds the context without credentials.
            if (jbossSecurity != null && jbossSecurity.trim().equalsIgnoreCase(TRUE)) {
                jbossSecurityFlag = true;
            }
            if (jbossSecurityFlag) {
                // With security on, MDMAdminUsername and MDMAdminPassword must both be present, or
                // trim throws NullPointerException.
                String username = 
                    prop.getProperty("MDMAdminUsername").trim();
                String passwd = 
                    prop.getProperty("MDMAdminPassword").trim();
                log.info("User name is: " + username);


                /* now create the client config for this context */
                Properties clientProp = new Properties();
         
                clientProp.put(REMOTE_CONNECTION + CONFIG_PREFIX + ".port", remotePort);
                clientProp.put(REMOTE_CONNECTION + CONFIG_PREFIX + ".host", host);
                // Anonymous SASL logins and plain-text mechanisms are refused below, because the
                // connection is made without SSL and the password must not travel in clear text.
                clientProp.put(REMOTE_CONNECTION + CONFIG_PREFIX + ".connect.options.org.xnio.Options.SASL_POLICY_NOANONYMOUS", TRUE);
                
                // disable local auth
                clientProp.put(REMOTE_CONNECTION + CONFIG_PREFIX + ".connect.options.org.xnio.Options.SASL_DISALLOWED_MECHANISMS",
                        "JBOSS-LOCAL-USER");
                clientProp.put(REMOTE_CONNECTION + CONFIG_PREFIX + ".connect.options.org.xnio.Options.SASL_POLICY_NOPLAINTEXT", TRUE); // no plain text
              
                if(username != null){
                    clientProp.put(REMOTE_CONNECTION + CONFIG_PREFIX + ".username", username); 
                    clientProp.put(REMOTE_CONNECTION + CONFIG_PREFIX + ".password", passwd); 
                }

         
                clientProp.put("remote.connectionprovider.create.options.org.xnio.Options.SSL_ENABLED",FALSE); // no SSL connection
                clientProp.put("remote.connections", CONFIG_PREFIX);
              
                EJBClientConfiguration cc = new PropertiesBasedEJBClientConfiguration(clientProp);
                ContextSelector<EJBClientContext> selector = new ConfigBasedEJBClientContextSelector(cc);
                // setSelector replaces the EJB client selector for the whole JVM, so other EJB
                // clients in this process use this configuration too.
                EJBClientContext.setSelector(selector);
         
                // use a scoped EJB client context
                jprops.put("org.jboss.ejb.client.scoped.context", TRUE);
                
                jprops.put("remote.connectionprovider.create.options.org.xnio.Options.SSL_ENABLED",FALSE); // no SSL connection
                // The scoped context needs its connection definitions in the same naming
                // properties.
                jprops.put("remote.connections", CONFIG_PREFIX);
             
                
                jprops.put(REMOTE_CONNECTION + CONFIG_PREFIX + ".connect.options.org.xnio.Options.SASL_POLICY_NOANONYMOUS", TRUE);
                // host, port, username and password of the connection, which the scoped context reads
                jprops.putAll(clientProp);
         
                
            } 
            log.info("jboss-ejb-client.properties : ");
            // When security is enabled, the password is among the properties; it is masked in the log.
            printProperties(jprops);
         
            // The field is assigned before the debug checks below. If those checks throw, the
            // context stays cached, and the next call returns it without repeating them.
            initialContext = new InitialContext(jprops);
         
         
            if(log.isDebugEnabled()){
                log.debug("created context for " + host + " with remote port " + remotePort + ".");
                // Only with debug logging on, this does a real lookup of AdminLoginBean and makes
                // two remote calls to it. A NamingException from the lookup, or any failure from
                // the calls, propagates out of this method.
                Object obj = initialContext.lookup( AppserverContext.JBOSS_APP_CONTEXT + "AdminLoginBean!" + AdminLogin.class.getName());
         
                log.debug("==================Lookup for EJB is succssful." + obj);
         
                AdminLogin adminLogin  = (AdminLogin)obj;
         
                log.debug("got adminLoginHome ===============>" + adminLogin);
         
                Properties retVal  = adminLogin.getLicenseProperties();
                log.debug("================== got license properties from EJB -- "+retVal);
         
                retVal  = adminLogin.getServerProperties();
                log.debug("================== got server properties from EJB -- "+retVal);
            }
        }
        return initialContext;
    }

   
}
