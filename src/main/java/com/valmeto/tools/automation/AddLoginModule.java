package com.valmeto.tools.automation;

import com.delos.cmx.server.Initialization;
import com.delos.cmx.server.admin.AdminLogin;
import com.delos.cmx.server.admin.security.AdminDataSecurity;
import com.delos.cmx.server.datalayer.ConnectionData;
import com.delos.cmx.server.datalayer.repository.ReposException;
import com.delos.cmx.server.datalayer.repository.security.ReposSamProvider;
import com.siperian.sam.authn.jaas.LoginModuleTemplate;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Add New Login Module to Login Modules feature
 * 
 * Authentication module is configurable. One can plug-in multiple
 * login modules for there applications. User is able to add
 * new login module based on any one of the following template.
 * 
 * a) "MicrosoftActiveDirectory-template" b) "OpenLDAP-template" c)
 * "Kerberos-template"
 * 
 * When one is adding new login module a;ong with template one will have to
 * provide following details
 * 
 * a) name b) description c) Enabled (Y/N) d) Position (TOP or BOTTOM) e)
 * Properties in name=value format.
 */

public class AddLoginModule {
	final private static Logger log = Logger.getLogger(AddLoginModule.class);

	public static final String MicrosoftActiveDirectorytemplate = "MicrosoftActiveDirectory-template";
	public static final String OpenLDAPtemplate = "OpenLDAP-template";
	public static final String Kerberostemplate = "Kerberos-template";

	/**
	 * Logs every provider regardless of type code, with a 1-based running count.
	 */
	public static void printProviderList(AdminDataSecurity adminDataSecurity, ConnectionData conn)
			throws ReposException, RemoteException {
		int count = 0;
		List<ReposSamProvider> allProviders = adminDataSecurity.getProviders(conn);
		for (ReposSamProvider provider : allProviders) {
			log.debug((++count) + " - Existing Provider's name - " + provider.getName() + ", typecode - "
					+ provider.getTypeCode() + ", sequence - " + provider.getSequence());
		}
	}

	/*
	 * Print list of existing login modules
	 */

	public static void printLoginModuleList(AdminDataSecurity adminDataSecurity, ConnectionData conn)
			throws ReposException, RemoteException {
		int count = 0;
		List<ReposSamProvider> allProviders = adminDataSecurity.getProviders(conn);
		for (ReposSamProvider provider : allProviders) {
			if (provider.getTypeCode().equals("JAAS_LOGIN_MODULE")) {
				log.debug((++count) + " - Login Module's name - " + provider.getName() + ", typecode - "
						+ provider.getTypeCode() + ", sequence - " + provider.getSequence());
			}
		}
	}

	/*
	 * Find maximum sequence number used by Login Modules
	 */
	public static int maxLoginProviderSeq(AdminDataSecurity adminDataSecurity, ConnectionData conn)
			throws ReposException, RemoteException {
		// Starts at 0, so with no existing login modules the result is 0 and a new bottom module
		// gets sequence 1.
		int sequence = 0;
		List<ReposSamProvider> allProviders = adminDataSecurity.getProviders(conn);
		for (ReposSamProvider provider : allProviders) {
			// Only JAAS_LOGIN_MODULE providers count; other provider types keep their own
			// sequences. Existing modules at 1, 2 and 4 give 4.
			if (provider.getTypeCode().equals("JAAS_LOGIN_MODULE")) {
				sequence = Math.max(sequence, provider.getSequence());
			}
		}
		log.debug("Maximum sequence number - " + sequence);
		return sequence;
	}

	/**
	 * Any value other than TOP, ignoring case and surrounding spaces, including a missing
	 * property, places the module at the bottom.
	 */
	private static boolean isTopPosition(Properties prop) {
		String position = prop.getProperty("MDM.security_provider.login_module.position");
		if (position == null) {
			return false;
		} else {
			if (position.trim().equalsIgnoreCase("TOP")) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static void main(String[] args) {
		try {
			AdminLogin adminLogin = AutomationUtil.getAdminLogin();
			AdminDataSecurity adminDataSecurity = AutomationUtil.getAdminDataSecurity();
			ConnectionData conn = AutomationUtil.getConnectionData(adminLogin);
			Properties prop = AutomationUtil.getProperties();

			// Initialization runs after the EJB handles and the connection are obtained, and
			// before any provider data is read or saved.
			Initialization.performInitializationForStandAlone();
			// read login module attributes from configuration file

			String templateName = prop.getProperty("MDM.security_provider.login_module.template").trim();

			// The template, name, enabled and property-count values must be present; a missing one
			// throws a NullPointerException on trim and ends in the catch block below.
			String moduleName = prop.getProperty("MDM.security_provider.login_module.name").trim();

			// Description is optional and is not trimmed.
			String moduleDesc = prop.getProperty("MDM.security_provider.login_module.description");

			String moduleEnabled = prop.getProperty("MDM.security_provider.login_module.enabled").trim().toUpperCase();

			boolean isTopPos = isTopPosition(prop);

			/***********************************************************************
			 * validation - template must be one of the following, A)
			 * "MicrosoftActiveDirectory-template" B) "OpenLDAP-template" C)
			 * "Kerberos-template"
			 *************************************************************************/
			if (!templateName.equals(MicrosoftActiveDirectorytemplate) && !templateName.equals(OpenLDAPtemplate)
					&& !templateName.equals(Kerberostemplate)) {
				log.error("FAILED: Given template name '" + templateName + "' is not supported."
						+ "Only following template names are supported. Correct the template name in the configuration file and try again.");
				// print supported template names
				log.error("\t" + MicrosoftActiveDirectorytemplate);
				log.error("\t" + OpenLDAPtemplate);
				log.error("\t" + Kerberostemplate);
				// Exits with status 1, like later failures.
				System.exit(1);
			}

			if (moduleName.length() == 0) {
				log.error("FAILED: Login Module name cannot be empty."
						+ "Make sure property MDM.security_provider.login_module.name is set with the login module name in the configuration file and then try again. ");
				System.exit(1);
			}

			// An empty or missing description is replaced by a single space instead of being left
			// empty.
			if ((moduleDesc == null) || (moduleDesc.length() == 0)) {
				moduleDesc = " ";
			}

			boolean isModuleEnabled = false;
			/*
			 * Module is enabled only when the value starts with Y
			 */
			if (moduleEnabled.startsWith("Y")) {
				isModuleEnabled = true;
			}

			/* Find out template object based on given template name */
			List<LoginModuleTemplate> templateList = adminDataSecurity.getLoginModuleTemplate(conn);
			LoginModuleTemplate template = null;

			// The first template whose name matches exactly wins. If the server returns no match,
			// template stays null and the call below throws a NullPointerException.
			for (LoginModuleTemplate lmtemplate : templateList) {
				if (lmtemplate.getName().equals(templateName)) {
					template = lmtemplate;
					break;
				}
			}

			/**********************************************************************
			 * Usage of AdminDataSecurity.saveSamProvider ejb : AdminDataSecurity
			 * saveSamProvider ejb expect a JAAS_LOGIN_MODULE provider object
			 * with sequence number. Since one will be adding new module, he
			 * will have to find maximum value of sequence used by already
			 * existing providers.
			 ************************************************************************/
			log.debug("List of existing login modules...");
			// The listing is skipped unless debug logging is on, because each call fetches all
			// providers from the server.
			if (log.isDebugEnabled()) {
				printLoginModuleList(adminDataSecurity, conn);
			}

			// Create provider object
			ReposSamProvider provider = new ReposSamProvider("", "JAAS_LOGIN_MODULE", "");
			provider.setName(moduleName);
			provider.setDescription(moduleDesc);
			provider.getSamProviderDataObject().setFactoryClassName(template.getLoginModuleClassName());
			provider.getSamProviderDataObject().setFileRowid("INTERNAL_P");
			provider.setFileName("Internal Provider");
			provider.setEnabled(isModuleEnabled);
			provider.setInternal(true);

			// Parse and set the name value pairs.
			int propertiesCount = Integer
					.parseInt(prop.getProperty("MDM.security_provider.login_module.no_of_properties").trim());
			Map<String, String> props = new HashMap<String, String>();

			// Property keys are numbered from 0 to no_of_properties - 1; a missing name or value
			// for any index throws, and a repeated name keeps only the last value.
			for (int i = 0; i < propertiesCount; ++i) {
				log.debug("Processing Login Modue properties #" + i);

				String name = prop.getProperty("MDM.security_provider.login_module.properties_name" + i).trim();
				String value = prop.getProperty("MDM.security_provider.login_module.properties_value" + i).trim();

				props.put(name, value);
			}

			provider.setProperties(props);

			/***************************************************************************
			 * Set Provider sequence, If user want to add login module at the TOP.
			 * All existing login modules' sequence must be incremented by one and this new
			 * login module sequence must be set to 1. For Adding new login
			 * module at the end, set the provider's sequence to one more than the maximum of
			 * existing login module's sequences.
			 * 
			 * At the end save the provider(s) by calling
			 * AdminDataSecurity.saveSamProviders or AdminDataSecurity.saveSamProvider ejb.
			 ***************************************************************************/
			if (isTopPos) {
				/**********************************************************************
				 * For inserting at top of the list, find current list of all
				 * providers. (AdminDataSecurity expect complete list of providers
				 * in the save call)
				 ************************************************************************/
				List<ReposSamProvider> allProviders = adminDataSecurity.getProviders(conn);

				// Increment the sequence number for all login module providers.
				for (ReposSamProvider p : allProviders) {
					// Every existing login module moves down by one so that sequence 1 is free for
					// the new module; other provider types keep their sequences.
					if (p.getTypeCode().equals("JAAS_LOGIN_MODULE")) {
						p.setSequence(p.getSequence() + 1);
					}
				}

				// New login module takes the first sequence.
				provider.getSamProviderDataObject().setSeq(1);

				// Add this new provider to the list provider list.
				allProviders.add(provider);

				// Save the complete provider list.
				adminDataSecurity.saveSamProviders(conn, allProviders);

			} else {
				/*
				 * Adding at the bottom so find maximum sequence number used by
				 * login modules
				 */

				provider.getSamProviderDataObject().setSeq(maxLoginProviderSeq(adminDataSecurity, conn) + 1);

				/*
				 * Call saveSamProvider for adding the new module to the
				 * authentication module section
				 */

				/*
				 * RowID of the new provider will be returned by the save API.
				 */
				provider = adminDataSecurity.saveSamProvider(conn, provider);
				// saveSamProvider returns the saved provider, whose primary key is the new row id;
				// the local object is replaced with it.
				log.debug("Rowid of new login module - " + provider.getPrimaryKey());
			}

			log.debug("List of login modules after save...");
			if (log.isDebugEnabled()) {
				printLoginModuleList(adminDataSecurity, conn);
			}

			log.info("SUCCESSFUL: Addition of new Login Module was successful. Check above logs for warnings in this operation.");
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			log.error("FAILED: Addition of new Login Module failed.");
			System.exit(1);
		}
	}
}
