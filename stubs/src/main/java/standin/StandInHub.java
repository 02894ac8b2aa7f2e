/*
 * Stand-in for the hub server's admin beans (AdminLogin, AdminDataSecurity, AdminLock, AdminSif).
 * No hub server can be had here: this one keeps users, ORS assignments, roles, user groups, login
 * providers and locks in memory, seeded from stubs/seed/hub.properties, and logs each change.
 */
package standin;

import com.delos.cmx.server.admin.AdminLock;
import com.delos.cmx.server.admin.AdminLogin;
import com.delos.cmx.server.admin.LockInformation;
import com.delos.cmx.server.admin.Result;
import com.delos.cmx.server.admin.security.AdminDataSecurity;
import com.delos.cmx.server.datalayer.ConnectionData;
import com.delos.cmx.server.datalayer.repository.ReposException;
import com.delos.cmx.server.datalayer.repository.database.ReposDatabase;
import com.delos.cmx.server.datalayer.repository.security.AccessException;
import com.delos.cmx.server.datalayer.repository.security.ReposSamProvider;
import com.delos.cmx.server.datalayer.repository.security.ReposSamRole;
import com.delos.cmx.server.datalayer.repository.security.ReposUser;
import com.delos.cmx.server.datalayer.repository.security.ReposUserGroup;
import com.delos.util.StringUtil;
import com.siperian.sam.authn.jaas.LoginModuleTemplate;
import com.siperian.sif.server.ejb.AdminSif;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class StandInHub implements AdminLogin, AdminDataSecurity, AdminLock, AdminSif {

	private static final Logger log = Logger.getLogger(StandInHub.class);

	private final Properties seed;
	private final ReposDatabase master;
	/** database id to database, master first */
	private final Map<String, ReposDatabase> databases = new LinkedHashMap<String, ReposDatabase>();
	/** primary key to user */
	private final Map<String, ReposUser> users = new LinkedHashMap<String, ReposUser>();
	/** ORS id to the primary keys of its users */
	private final Map<String, Set<String>> assignments = new HashMap<String, Set<String>>();
	private final Map<String, List<ReposSamRole>> roles = new HashMap<String, List<ReposSamRole>>();
	/** ORS id to primary key to the user's roles there */
	private final Map<String, Map<String, List<ReposSamRole>>> userRoles = new HashMap<String, Map<String, List<ReposSamRole>>>();
	private final Map<String, List<ReposUserGroup>> userGroups = new HashMap<String, List<ReposUserGroup>>();
	private final List<LoginModuleTemplate> templates = new ArrayList<LoginModuleTemplate>();
	private List<ReposSamProvider> providers = new ArrayList<ReposSamProvider>();
	private final Map<String, LockInformation> locks = new HashMap<String, LockInformation>();
	private int nextKey = 1;

	public StandInHub(Properties seed) {
		this.seed = seed;
		master = new ReposDatabase(seed.getProperty("master.id"), seed.getProperty("master.schema"), true);
		databases.put(master.getDatabaseId(), master);
		for (String id : seed.getProperty("ors.ids").split(",")) {
			databases.put(id, new ReposDatabase(id, seed.getProperty("ors.schema." + id), false));
			assignments.put(id, new TreeSet<String>());
			userRoles.put(id, new HashMap<String, List<ReposSamRole>>());
			List<ReposSamRole> orsRoles = new ArrayList<ReposSamRole>();
			for (String role : seed.getProperty("ors.roles." + id).split(",")) {
				orsRoles.add(new ReposSamRole(role));
			}
			roles.put(id, orsRoles);
			List<ReposUserGroup> groups = new ArrayList<ReposUserGroup>();
			for (String group : seed.getProperty("ors.groups." + id).split(",")) {
				groups.add(new ReposUserGroup(group));
			}
			userGroups.put(id, groups);
		}
		ReposUser admin = ReposUser.createUser(seed.getProperty("admin.username"), seed.getProperty("admin.password"));
		admin.setAsAdministrator(true);
		admin.setDefaultDatabase(master);
		store(admin);
		for (String name : seed.getProperty("templates").split(",")) {
			templates.add(new LoginModuleTemplate(name, seed.getProperty("template." + name)));
		}
		for (String name : seed.getProperty("login_modules").split(",")) {
			ReposSamProvider provider = new ReposSamProvider(newKey(), "JAAS_LOGIN_MODULE", name);
			provider.getSamProviderDataObject().setFactoryClassName(seed.getProperty("login_module." + name));
			provider.setSequence(providers.size() + 1);
			providers.add(provider);
		}
	}

	private String newKey() {
		return "SVR1." + Integer.toString(nextKey++, 36).toUpperCase();
	}

	private ReposUser store(ReposUser user) {
		if (user.getPrimaryKey() == null || user.getPrimaryKey().length() == 0) {
			user.setPrimaryKey(newKey());
		}
		users.put(user.getPrimaryKey(), user);
		return user;
	}

	private ReposUser findUser(String username) {
		for (ReposUser user : users.values()) {
			if (user.getUserName().equalsIgnoreCase(username)) {
				return user;
			}
		}
		return null;
	}

	private ConnectionData connect(String username, ReposDatabase database) {
		return new ConnectionData(username, database.getDatabaseId(), database.getSchemaName(),
				"standin://" + database.getSchemaName());
	}

	private Properties withPrefix(String prefix) {
		Properties result = new Properties();
		for (String key : seed.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				result.setProperty(key.substring(prefix.length()), seed.getProperty(key));
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- AdminLogin

	public synchronized ConnectionData loginUser(String username, String encryptedPassword) throws AccessException {
		ReposUser user = findUser(username);
		if (user == null || user.isExternallyAuthenticated() || user.getPassword() == null
				|| !StringUtil.blowfishEncrypt(user.getPassword()).equals(encryptedPassword)) {
			log.warn("Login refused for user '" + username + "'.");
			throw new AccessException("Invalid user name or password for user '" + username + "'.");
		}
		log.info("User '" + user.getUserName() + "' logged in.");
		return connect(user.getUserName(), master);
	}

	public synchronized ConnectionData loginToDatabase(ConnectionData conn, ReposDatabase database) {
		return connect(conn.getUsername(), databases.get(database.getDatabaseId()));
	}

	public synchronized Result getAllDatabases(ConnectionData conn) {
		return new Result(new LinkedHashMap<String, ReposDatabase>(databases));
	}

	public synchronized Result doesUserNameExist(ConnectionData conn, String username) {
		return new Result(Boolean.valueOf(findUser(username) != null));
	}

	public synchronized Result commitUser(ConnectionData conn, ReposUser user) {
		ReposUser stored = store(user);
		log.info("Committed user '" + stored.getUserName() + "' with primary key " + stored.getPrimaryKey() + ".");
		return new Result(stored);
	}

	public synchronized Result getUsers(ConnectionData conn) {
		return new Result(new ArrayList<ReposUser>(users.values()));
	}

	public synchronized void deleteUser(ConnectionData conn, ReposUser user) throws ReposException {
		ReposUser stored = users.remove(user.getPrimaryKey());
		if (stored == null) {
			throw new ReposException("User '" + user.getUserName() + "' does not exist.");
		}
		// a deleted user holds no assignment, role or group any more
		for (String databaseId : assignments.keySet()) {
			assignments.get(databaseId).remove(stored.getPrimaryKey());
			userRoles.get(databaseId).remove(stored.getPrimaryKey());
			for (ReposUserGroup group : userGroups.get(databaseId)) {
				group.getUsers().remove(stored);
			}
		}
		log.info("Deleted user '" + stored.getUserName() + "'.");
	}

	public synchronized void assignUsersToDatabases(ConnectionData conn, List<ReposUser> userList,
			List<ReposDatabase> databaseList) throws ReposException {
		for (ReposDatabase database : databaseList) {
			for (ReposUser user : userList) {
				if (!users.containsKey(user.getPrimaryKey())) {
					throw new ReposException("User '" + user.getUserName() + "' does not exist.");
				}
				assignments.get(database.getDatabaseId()).add(user.getPrimaryKey());
				log.info("Assigned user '" + user.getUserName() + "' to ORS '" + database.getDatabaseId() + "'.");
			}
		}
	}

	public synchronized void unassignUsersFromDatabases(ConnectionData conn, List<ReposUser> userList,
			List<ReposDatabase> databaseList) {
		for (ReposDatabase database : databaseList) {
			for (ReposUser user : userList) {
				assignments.get(database.getDatabaseId()).remove(user.getPrimaryKey());
				log.info("Unassigned user '" + user.getUserName() + "' from ORS '" + database.getDatabaseId() + "'.");
			}
		}
	}

	public synchronized Result isUserInDatabase(ConnectionData conn, ReposDatabase database, ReposUser user) {
		return new Result(Boolean.valueOf(assignments.get(database.getDatabaseId()).contains(user.getPrimaryKey())));
	}

	public synchronized Result getUsersInDatabase(ConnectionData conn, ReposDatabase database) {
		List<ReposUser> result = new ArrayList<ReposUser>();
		for (String primaryKey : assignments.get(database.getDatabaseId())) {
			result.add(users.get(primaryKey));
		}
		return new Result(result);
	}

	public Properties getLicenseProperties() {
		return withPrefix("license.");
	}

	public Properties getServerProperties() {
		return withPrefix("server.");
	}

	public void logout(ConnectionData conn) {
		log.info("User '" + conn.getUsername() + "' logged out of '" + conn.getDatabaseId() + "'.");
	}

	// ---------------------------------------------------------------- AdminDataSecurity

	public void refreshServerCache(ConnectionData conn) {
		log.info("Server cache refreshed for '" + conn.getDatabaseId() + "'.");
	}

	public synchronized List<ReposSamRole> getSamRoles(ConnectionData conn) {
		return new ArrayList<ReposSamRole>(roles.get(conn.getDatabaseId()));
	}

	public synchronized List<ReposSamRole> getSamRolesByUser(ConnectionData conn, ReposUser user) {
		List<ReposSamRole> held = userRoles.get(conn.getDatabaseId()).get(user.getPrimaryKey());
		return held == null ? new ArrayList<ReposSamRole>() : new ArrayList<ReposSamRole>(held);
	}

	public synchronized void updateSamRolesByUser(ConnectionData conn, List<ReposSamRole> newRoles,
			String userPrimaryKey) throws ReposException {
		if (!assignments.get(conn.getDatabaseId()).contains(userPrimaryKey)) {
			throw new ReposException("User " + userPrimaryKey + " is not assigned to ORS '" + conn.getDatabaseId() + "'.");
		}
		userRoles.get(conn.getDatabaseId()).put(userPrimaryKey, new ArrayList<ReposSamRole>(newRoles));
		List<String> names = new ArrayList<String>();
		for (ReposSamRole role : newRoles) {
			names.add(role.getName());
		}
		log.info("Roles of user " + userPrimaryKey + " in '" + conn.getDatabaseId() + "' are now " + names + ".");
	}

	public void updateSamRolesForUserUsingIDAndName(ConnectionData conn, List<ReposSamRole> newRoles,
			String userPrimaryKey, String username) throws ReposException {
		updateSamRolesByUser(conn, newRoles, userPrimaryKey);
	}

	public synchronized Result getUserGroups(ConnectionData conn) {
		return new Result(new LinkedList<ReposUserGroup>(userGroups.get(conn.getDatabaseId())));
	}

	public synchronized void commitUserGroup(ConnectionData conn, ReposUserGroup userGroup) throws ReposException {
		for (ReposUserGroup group : userGroups.get(conn.getDatabaseId())) {
			if (group.getName().equals(userGroup.getName())) {
				group.removeUsers(group.getUsers());
				group.addUsers(userGroup.getUsers());
				log.info("User group '" + group.getName() + "' in '" + conn.getDatabaseId() + "' now holds "
						+ group.getUsers().size() + " user(s).");
				return;
			}
		}
		throw new ReposException("User group '" + userGroup.getName() + "' does not exist in '" + conn.getDatabaseId() + "'.");
	}

	public List<LoginModuleTemplate> getLoginModuleTemplate(ConnectionData conn) {
		return templates;
	}

	public synchronized List<ReposSamProvider> getProviders(ConnectionData conn) {
		List<ReposSamProvider> result = new ArrayList<ReposSamProvider>(providers);
		result.sort(Comparator.comparingInt(ReposSamProvider::getSequence));
		return result;
	}

	private ReposSamProvider keyed(ReposSamProvider provider) {
		if (provider.getPrimaryKey() == null || provider.getPrimaryKey().length() == 0) {
			provider.setPrimaryKey(newKey());
		}
		return provider;
	}

	public synchronized ReposSamProvider saveSamProvider(ConnectionData conn, ReposSamProvider provider) {
		providers.add(keyed(provider));
		log.info("Saved provider '" + provider.getName() + "' with sequence " + provider.getSequence() + ".");
		return provider;
	}

	public synchronized void saveSamProviders(ConnectionData conn, List<ReposSamProvider> providerList) {
		providers = new ArrayList<ReposSamProvider>();
		for (ReposSamProvider provider : providerList) {
			providers.add(keyed(provider));
			log.info("Saved provider '" + provider.getName() + "' with sequence " + provider.getSequence() + ".");
		}
	}

	// ---------------------------------------------------------------- AdminLock

	public synchronized LockInformation acquireLock(ConnectionData conn, String clientIp, String consoleId,
			long lockPeriod, boolean force) {
		LockInformation held = locks.get(conn.getDatabaseId());
		if (!force && held != null && !held.getConsoleId().equals(consoleId)
				&& held.getExpiresAt() > System.currentTimeMillis()) {
			log.info("Lock on '" + conn.getDatabaseId() + "' is held by console " + held.getConsoleId() + ".");
			return held;
		}
		locks.put(conn.getDatabaseId(), new LockInformation(consoleId, System.currentTimeMillis() + lockPeriod));
		log.info("Lock on '" + conn.getDatabaseId() + "' taken by console " + consoleId + " from " + clientIp + ".");
		return null;
	}

	public synchronized void releaseLock(ConnectionData conn, String clientIp, String consoleId) {
		LockInformation held = locks.get(conn.getDatabaseId());
		if (held != null && held.getConsoleId().equals(consoleId)) {
			locks.remove(conn.getDatabaseId());
			log.info("Lock on '" + conn.getDatabaseId() + "' released by console " + consoleId + ".");
		}
	}
}
