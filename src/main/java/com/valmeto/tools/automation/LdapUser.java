/*
 * Holds the username, name parts and email of one LDAP user. getLdapUser fills one by searching
 * the directory with a lookup term and reading, through getLdapAttribute, the attribute names
 * configured in the properties. LdapGroupSynchronization reads the fields directly.
 */
package com.valmeto.tools.automation;

import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

// Keeps track of all data for a particular user from LDAP.
public class LdapUser {

	private static final Logger log = Logger.getLogger(LdapUser.class);

	protected String username = null;

	protected String firstName = null;
	protected String middleName = null;
	protected String lastName = null;
	protected String email = null;

	/**
	 * Returns the attribute's first value as a String, or an empty string when the attributes are
	 * null, the name is null or blank, or the entry lacks the attribute, so an unset name property
	 * yields an empty field rather than null.
	 */
	public static String getLdapAttribute(Attributes atts, String stringAttr)
		throws NamingException {

		String retValue = "";
		if(atts != null && stringAttr != null && stringAttr.trim().length() > 0) {
			Attribute attr = atts.get(stringAttr);
			if(attr != null) {
				retValue = (String)attr.get(0);
			}
		}
		log.debug(stringAttr + ": " + retValue);

		return retValue;
	}

	/**
	 * Returns null when the term is null, when no single entry matches or when the search throws;
	 * otherwise it returns the user with every field set.
	 */
	public static LdapUser getLdapUser(DirContext ctx,
		String ldapSearchBase, String ldapUserToLookup, Properties prop) {

		LdapUser ldapUser = null;
		String attrForUser = prop.getProperty("LDAP.attribute_name.for.username");
		if(ldapUserToLookup != null) {
			ldapUser = new LdapUser();
			try {
				SearchResult srLdapUser = LdapConnection.findAccountByAccountName(ctx, ldapSearchBase, ldapUserToLookup);
				if(srLdapUser != null) {
					log.info("LDAP User lookup '" + srLdapUser.getName() + "' found.");
					Attributes atts = srLdapUser.getAttributes();

					ldapUser.firstName =
						getLdapAttribute(atts, prop.getProperty("LDAP.attribute_name.for.user.firstname"));
					ldapUser.middleName =
						getLdapAttribute(atts, prop.getProperty("LDAP.attribute_name.for.user.middlename"));
					ldapUser.lastName =
						getLdapAttribute(atts, prop.getProperty("LDAP.attribute_name.for.user.lastname"));

					if(attrForUser == null) {
						// without this property, the value of the first attribute
						// in the lookup string is used for username.
						String[] uidList = ldapUserToLookup.split("=");
						// Splitting "uid=jdoe" on '=' gives ["uid", "jdoe"], so the username is
						// "jdoe", the text between the first and the second '='.
						ldapUser.username = uidList[1];
					}
					else {
						log.debug(attrForUser + " found.  Not using first attribute value for username.");
						ldapUser.username = getLdapAttribute(atts, attrForUser);
					}

					ldapUser.email =
						getLdapAttribute(atts, prop.getProperty("LDAP.attribute_name.for.user.email"));

					return ldapUser;
				}
				else {
					log.info("LDAP User lookup '" + ldapUserToLookup +
						"' not found. Unable to get user detail such as firstname, middlename and lastname.");
					return null;
				}
			}
			catch (NamingException e) {
				e.printStackTrace();
				log.error(e);
				log.error("Error: Unable to read use data from LDAP for user '" + ldapUserToLookup + "'. " +
					"It will proceed without updating this user's first name, middle name and last name.");
				return null;
			}
		}
		return ldapUser;
	}
}
