/*
 * Connects to an LDAP server through JNDI and looks up a single directory entry by a filter term.
 * Run as a program, it checks the connection and, when given arguments, prints every attribute of
 * one matched entry. connection(Properties) reads the server, user and password from the
 * automation properties and hands them to the string overload, which builds the JNDI environment.
 * findAccountByAccountName then searches the context that was opened. The other automation classes
 * reuse this same connect-then-search order.
 */
package com.valmeto.tools.automation;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

/**
 * This class is used to connect to LDAP and to get all users and/or groups
 * available in LDAP server.
 * 
 */
public class LdapConnection { 

	/**
	 * log4j logger used to log messages.
	 * Initializes logger.
	 */
	private static final Logger log =
		Logger.getLogger(LdapConnection.class);

	/**
	 * JNDI factory class set in every environment that connection(String, String, String) builds.
	 */
	private static final String
		LDAP_INITIAL_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

	private static final String
		LDAP_SECURITY_AUTHENTICATION = "simple";


	/**
	 * This is the main function.
	 * 
	 * @param args usage -> Usage: LdapConnection OR
	 * LdapConnection -search <account_name> e.g. -> LdapConnection -search uid=username OR
	 * LdapConnection -search cn=groupname
	 */
	public static void main(String[] args) {

		// Only zero or two arguments pass this check; with two, a first argument other than
		// -search or -searchProp skips the search below but still logs success.
		if((args.length != 0) && (args.length != 2)) { 
			log.fatal("Usage: LdapConnection");
			log.fatal("\tor");
			log.fatal("Usage: LdapConnection -search <account_name>");
			log.fatal("\texample -> LdapConnection -search uid=username");
			log.fatal("\texample -> LdapConnection -search cn=retail_solution_readonly_role");
			log.fatal("\tor");
			log.fatal("Usage: LdapConnection -searchProp <property_name>");
			log.fatal("\texample -> LdapConnection -searchProp LDAP.rolename.for.ldap.search0");
			System.exit(1); 
		}

		// loading properties into memory
		Properties prop = AutomationUtil.getProperties();

		// The connection is tried before any argument is examined, so a search run with wrong
		// server settings fails here first.
		DirContext ctx = null;
		try {
			ctx = connection(prop);
		}
		catch (NamingException e) {
			e.printStackTrace();
			log.error(e);
			log.error("FAILED: Ldap Connection failed. Either ldap server, username or password is not correct in automation.properties.");
			System.exit(1);
			return;
		}

		// With no arguments, only the connection test is done.
		if(args.length == 0) {
			log.info("SUCCESSFUL: Connection to LDAP server was successful.");
			return;
		}

		try {
			if(args[0].equalsIgnoreCase("-search") || args[0].equalsIgnoreCase("-searchProp")) {
				String ldapAccountToLookup = null;
				// -search uses the term as typed; -searchProp treats args[1] as a property name
				// and searches for that property's value, which is null when the property is
				// missing.
				if(args[0].equalsIgnoreCase("-search")) {
					ldapAccountToLookup = args[1];
				}
				else {
					// -searchProp
					ldapAccountToLookup = prop.getProperty(args[1]);
				}
				String ldapSearchBase = prop.getProperty("LDAP.SearchBase");
				log.info("LDAP Search Base is '" + ldapSearchBase + "'");

				log.info("starting to search for '" + ldapAccountToLookup + "'");
				SearchResult srLdap = findAccountByAccountName(ctx, ldapSearchBase, ldapAccountToLookup );
				// A null here means either that no entry matched or that more than one did, as
				// findAccountByAccountName returns it.
				if(srLdap == null) {
					log.error("Account to lookup '" + ldapAccountToLookup + "' not found.");
				}
				else {
					log.info("ldapAccountToLookup - " + srLdap.getName() + " found.");
					log.info("below is the list of attributes for '" + srLdap.getName() + "'");
					Attributes atts = srLdap.getAttributes();
					// Each attribute ID is logged with its whole Attribute, so every value of a
					// multi-valued attribute appears.
					for(Enumeration e = atts.getIDs(); e.hasMoreElements();) {
						String id = (String)e.nextElement();
						log.info("    " + id + " -> " + atts.get(id));
					}
				}
			}

			log.info("SUCCESSFUL: Connection and search function to LDAP server was successful.");
		}
		catch (NamingException e) {
			e.printStackTrace();
			log.error(e);
			log.error("FAILED: Ldap search failed.");
			System.exit(1);
			return;
		}
	}


	/**
	 * User name and password that are blank or whitespace-only become null, so the string overload
	 * leaves them out of the environment altogether; the server URL is trimmed too.
	 */
	public static DirContext connection(Properties prop)
		throws NamingException {

		String ldapServer = prop.getProperty("LDAP.Server").trim();
		String ldapUsername = prop.getProperty("LDAP.Username");
		String ldapPassword = prop.getProperty("LDAP.Password");
		if(ldapUsername != null) {
			ldapUsername = ldapUsername.trim();
			if(ldapUsername.length() == 0) ldapUsername = null;
		}
	
		if(ldapPassword != null) {
			ldapPassword = ldapPassword.trim();
			if(ldapPassword.length() == 0) ldapPassword = null;
		}

		return connection(ldapServer, ldapUsername, ldapPassword);
	}


	public static DirContext connection(String ldapAdServer, 
		String ldapUsername, String ldapPassword) 
		throws NamingException {

		// Simple authentication, the LDAP context factory and the server URL are always set;
		// principal and credentials are set only when they are non-null.
		Hashtable<String, Object> env = new Hashtable<String, Object>(); 
		env.put(Context.SECURITY_AUTHENTICATION, LDAP_SECURITY_AUTHENTICATION ); 
		if(ldapUsername != null) {
			env.put(Context.SECURITY_PRINCIPAL, ldapUsername); 
		}
		if(ldapPassword != null) {
			env.put(Context.SECURITY_CREDENTIALS, ldapPassword); 
		}
		env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_INITIAL_CONTEXT_FACTORY); 
		env.put(Context.PROVIDER_URL, ldapAdServer ); 

		// credentials are masked in the log
		for (String key : env.keySet()) {
			// Hashtable iteration order is unspecified, so the keys may be logged in any order.
			log.info(key + ":" + (Context.SECURITY_CREDENTIALS.equals(key) ? "********" : env.get(key)));
		}
	
		// Connects and binds with this environment, and throws NamingException on failure, which
		// the callers report.
		DirContext ctx = new InitialDirContext(env); 

		log.info("Returning ldap connection DirContext: " + ctx.getNameInNamespace());
		return ctx;
	}

	
	/**
	 * Searches the whole subtree under ldapSearchBase and returns the match only when it is
	 * unique: no match gives null, and two or more matches also give null after an error is
	 * logged.
	 */
	public static SearchResult findAccountByAccountName(DirContext ctx,
		String ldapSearchBase, String accountName)
		throws NamingException {
		// The term is wrapped as a one-operand AND filter, e.g. "uid=jdoe" becomes
		// "(&(uid=jdoe))", so the term must itself be a valid filter item.
		String searchFilter = "(&(" + accountName + "))";
		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		log.info("ldapSearchBase (name of context or object to search): " + ldapSearchBase);
		log.info("searchFilter (filter expression must not be null): " + searchFilter);
		log.info("searchControls scope (Object = "  + SearchControls.OBJECT_SCOPE +
			", Onelevel = " + SearchControls.ONELEVEL_SCOPE +
			", Subtree = " + SearchControls.SUBTREE_SCOPE + "): " +
			searchControls.getSearchScope());

		NamingEnumeration<SearchResult> results = ctx.search(ldapSearchBase, searchFilter, searchControls);

		SearchResult searchResult = null;
		// Only the presence of a second element is checked; the rest of a multi-match result is
		// never read.
		if(results.hasMoreElements()) {
			searchResult = results.nextElement();
			//make sure there is not another item available, there should be only 1 match
			if(results.hasMoreElements()) {
				log.error("Matched multiple users for the accountName: " + accountName);
				results.close();
				return null;
			}
		}
		// The enumeration is closed here for the zero-match and single-match paths, as it is on
		// the multi-match path above.
		results.close();
		return searchResult;
	}

} // LdapConnection
