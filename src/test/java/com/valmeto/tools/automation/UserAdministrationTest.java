/*
 * Drives each user administration tool through its main with settings written into the shared
 * properties by set, then reads the hub back through AdminLogin and AdminDataSecurity to check
 * users, ORS assignments, roles and login modules. Runs expected to fail are started with
 * StandIns.run in a separate JVM, so their exit status 1 can be checked. This class has no @After
 * reset, so each test sets the keys its tool reads and uses user names of its own.
 */
package com.valmeto.tools.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.delos.cmx.server.admin.AdminLogin;
import com.delos.cmx.server.admin.security.AdminDataSecurity;
import com.delos.cmx.server.datalayer.ConnectionData;
import com.delos.cmx.server.datalayer.repository.database.ReposDatabase;
import com.delos.cmx.server.datalayer.repository.security.ReposSamProvider;
import com.delos.cmx.server.datalayer.repository.security.ReposSamRole;
import com.delos.cmx.server.datalayer.repository.security.ReposUser;
import com.delos.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CreateUsers, DeleteUsers, AssignUsersToDatabases, AssignRolesToUser and AddLoginModule, each
 * through its main, checked through the hub's client API.
 */
public class UserAdministrationTest {

	private static final String ORS = "localhost-orcl-CMX_ORS";
	private static final String ORS2 = "localhost-orcl-CMX_ORS2";

	private AdminLogin adminLogin;
	private ConnectionData conn;

	@BeforeClass
	public static void startStandIns() throws Exception {
		StandIns.start();
	}

	@Before
	public void login() throws Exception {
		adminLogin = AutomationUtil.getAdminLogin();
		conn = AutomationUtil.getConnectionData(adminLogin);
	}

	/**
	 * Keys and values alternate; an odd number of arguments throws ArrayIndexOutOfBoundsException
	 * on the last key.
	 */
	private static void set(String... keysAndValues) {
		for (int i = 0; i < keysAndValues.length; i += 2) {
			StandIns.prop().setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
	}

	/**
	 * Matches ignoring case, because the tools may store a username in another case than the
	 * settings give it; returns null when no user matches.
	 */
	private ReposUser user(String name) throws Exception {
		for (ReposUser user : (List<ReposUser>) adminLogin.getUsers(conn).getResultData()) {
			if (user.getUserName().equalsIgnoreCase(name)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Commits an externally authenticated user with an empty password and returns the hub's
	 * committed copy, which later calls pass on.
	 */
	private ReposUser createExternal(String name) throws Exception {
		ReposUser user = ReposUser.createUser(name, "");
		user.setExternallyAuthenticated(true);
		return (ReposUser) adminLogin.commitUser(conn, user).getResultData();
	}

	private ReposDatabase database(String id) throws Exception {
		// The hub's databases come as a map keyed by database id, so an unknown id gives null.
		return ((Map<String, ReposDatabase>) adminLogin.getAllDatabases(conn).getResultData()).get(id);
	}

	private boolean inDatabase(String name, String databaseId) throws Exception {
		return (Boolean) adminLogin.isUserInDatabase(conn, database(databaseId), user(name)).getResultData();
	}

	@Test
	public void createUsersCreatesEachValidUserOnce() throws Exception {
		set("MDM.number.of.new.users", "3",
				"MDM.new.user.firstname0", "Carla", "MDM.new.user.lastname0", "Create",
				"MDM.new.user.username0", "CCreate", "MDM.new.user.password0", "Pw#1",
				"MDM.new.user.email0", "carla@example.com", "MDM.new.user.defaultDatabaseId0", ORS,
				"MDM.new.user.isExternalAuthentication0", "N", "MDM.new.user.isAdministrator0", "N",
				"MDM.new.user.firstname1", "Firstname-longer-than-thirty-characters",
				"MDM.new.user.lastname1", "External", "MDM.new.user.username1", "ExtCreate",
				"MDM.new.user.email1", "ext.create@example.com", "MDM.new.user.isExternalAuthentication1", "Y",
				"MDM.new.user.isAdministrator1", "Y",
				"MDM.new.user.firstname2", "", "MDM.new.user.lastname2", "Nameless",
				"MDM.new.user.username2", "nameless", "MDM.new.user.password2", "Pw#2");
		// Counted before the run so the checks can require exactly two new users.
		int before = ((List<?>) adminLogin.getUsers(conn).getResultData()).size();

		CreateUsers.main(new String[0]);

		// The internal user is stored in lower case ("CCreate" becomes "ccreate"), while the
		// external one keeps "ExtCreate".
		ReposUser internal = user("ccreate");
		assertEquals("ccreate", internal.getUserName());
		assertEquals("carla@example.com", internal.getEmailAddress());
		assertEquals(ORS, internal.getDefaultDatabase().getDatabaseId());
		assertFalse(internal.isExternallyAuthenticated());
		// the internal user logs in with its own password
		assertEquals("ccreate", adminLogin.loginUser("ccreate", StringUtil.blowfishEncrypt("Pw#1")).getUsername());

		ReposUser external = user("ExtCreate");
		assertEquals("ExtCreate", external.getUserName());
		// The first name is cut to 30 characters: "Firstname-longer-than-thirty-c" is exactly 30
		// long.
		assertEquals("Firstname-longer-than-thirty-c", external.getFirstName());
		assertTrue(external.isExternallyAuthenticated());
		assertTrue(external.isAdministrator());
		// With no default database id given, the master database becomes the default.
		assertTrue(external.getDefaultDatabase().isMasterDatabase());
		// The user with an empty first name is not created.
		assertNull(user("nameless"));
		assertEquals(before + 2, ((List<?>) adminLogin.getUsers(conn).getResultData()).size());

		// A second run with the same settings adds nobody, so existing usernames are skipped.
		CreateUsers.main(new String[0]);
		assertEquals(before + 2, ((List<?>) adminLogin.getUsers(conn).getResultData()).size());
	}

	@Test
	public void deleteUsersDeletesTheListedUsersOrTheOneOfU() throws Exception {
		// Names are created in one case and listed or passed in another ("GONE2", "sINGLE"), so
		// deletion must match ignoring case; an unknown name is logged and skipped.
		createExternal("gone1");
		createExternal("gone2");
		createExternal("Single");
		set("MDM.number.of.delete.users", "3", "MDM.delete.user.username0", "gone1",
				"MDM.delete.user.username1", "unknown-user", "MDM.delete.user.username2", "GONE2");

		DeleteUsers.main(new String[0]);
		assertNull(user("gone1"));
		assertNull(user("gone2"));
		assertTrue(StandIns.log().contains("User 'unknown-user' not found in hub"));

		// With "-u", only that user is deleted and the configured list is not used.
		DeleteUsers.main(new String[] { "-u", "sINGLE" });
		assertNull(user("Single"));
	}

	@Test
	public void assignUsersToDatabasesSkipsOnlyTheRelationshipWithAnUnknownOrs() throws Exception {
		createExternal("orsuser1");
		createExternal("orsuser2");
		set("MDM.number.of.user_ors_relationships", "2",
				"MDM.user_ors_rel.username0", "orsuser1", "MDM.user_ors_rel.databaseIds0", ORS + ", " + ORS2,
				"MDM.user_ors_rel.username1", "orsuser2", "MDM.user_ors_rel.databaseIds1", ORS + ",no-such-ors");
		// Clears the log so the FAILED check reads only this run's output.
		StandIns.clearLog();

		// The second relationship names an unknown ORS, so the run ends with status 1; the first
		// one's two ids, with a space after the comma, are still assigned, while orsuser2 is not
		// added even to the valid ORS.
		assertEquals(1, StandIns.run(AssignUsersToDatabases.class));

		assertTrue(inDatabase("orsuser1", ORS));
		assertTrue(inDatabase("orsuser1", ORS2));
		assertFalse(inDatabase("orsuser2", ORS));
		assertTrue(StandIns.log().contains("FAILED: Some of the users are not registered with the database. See above errors for complete detail."));

		// Two positional arguments assign one user to one database, leaving the configured list
		// aside.
		AssignUsersToDatabases.main(new String[] { "orsuser2", ORS2 });
		assertTrue(inDatabase("orsuser2", ORS2));
		assertFalse(inDatabase("orsuser2", ORS));
	}

	/**
	 * Role names are kept in the order the hub returns them, so the expected strings depend on
	 * that order.
	 */
	private List<String> rolesOf(String name) throws Exception {
		ConnectionData orsConn = AutomationUtil.getOrsConnectionData(adminLogin, conn, ORS);
		List<String> names = new ArrayList<String>();
		for (ReposSamRole role : AutomationUtil.getAdminDataSecurity().getSamRolesByUser(orsConn, user(name))) {
			names.add(role.getName());
		}
		return names;
	}

	@Test
	public void assignRolesToUserReplacesTheRolesOfTheUser() throws Exception {
		List<ReposUser> users = new ArrayList<ReposUser>();
		users.add(createExternal("roleuser"));
		List<ReposDatabase> databases = new ArrayList<ReposDatabase>();
		databases.add(database(ORS));
		adminLogin.assignUsersToDatabases(conn, users, databases);
		set("MDM.number.of.user_roles_relationships", "1", "MDM.user_roles_rel.username0", "RoleUser",
				"MDM.user_roles_rel.databaseId0", ORS, "MDM.user_roles_rel.roles0", "DataSteward, ReadOnly");

		// Roles are split at commas with spaces allowed; each run replaces the roles: an unknown
		// role is dropped and a blank list removes them all.
		AssignRolesToUser.main(new String[0]);
		assertEquals("[DataSteward, ReadOnly]", rolesOf("roleuser").toString());

		set("MDM.user_roles_rel.roles0", "Manager,NoSuchRole");
		AssignRolesToUser.main(new String[0]);
		assertEquals("[Manager]", rolesOf("roleuser").toString());

		set("MDM.user_roles_rel.roles0", " ");
		AssignRolesToUser.main(new String[0]);
		assertEquals("[]", rolesOf("roleuser").toString());

		set("MDM.user_roles_rel.databaseId0", "no-such-ors");
		StandIns.clearLog();
		// An unknown database id ends the run with status 1.
		assertEquals(1, StandIns.run(AssignRolesToUser.class));
		assertTrue(StandIns.log().contains("FAILED: Some of the database ids are not correct or not registered with master database. See above for complete detail."));
	}

	/**
	 * Finds a provider by exact name, or null when none has it.
	 */
	private ReposSamProvider provider(AdminDataSecurity security, String name) throws Exception {
		for (ReposSamProvider provider : security.getProviders(conn)) {
			if (provider.getName().equals(name)) {
				return provider;
			}
		}
		return null;
	}

	@Test
	public void addLoginModuleAddsAtTheTopOrTheBottom() throws Exception {
		AdminDataSecurity security = AutomationUtil.getAdminDataSecurity();
		set("MDM.security_provider.login_module.template", "Kerberos-template",
				"MDM.security_provider.login_module.name", "Top module",
				"MDM.security_provider.login_module.position", "top",
				"MDM.security_provider.login_module.no_of_properties", "1",
				"MDM.security_provider.login_module.properties_name0", "realm",
				"MDM.security_provider.login_module.properties_value0", "EXAMPLE.COM");
		// Snapshot of the providers before the run, to check that each one moves down by one.
		List<ReposSamProvider> before = security.getProviders(conn);

		AddLoginModule.main(new String[0]);

		ReposSamProvider top = provider(security, "Top module");
		// "top" gives sequence 1 and shifts every earlier provider by one; the template sets the
		// factory class and the numbered property pair lands in the provider's properties.
		assertEquals(1, top.getSequence());
		assertEquals("com.example.security.KerberosLoginModule", top.getSamProviderDataObject().getFactoryClassName());
		assertEquals("EXAMPLE.COM", top.getProperties().get("realm"));
		for (ReposSamProvider old : before) {
			assertEquals(old.getSequence() + 1, provider(security, old.getName()).getSequence());
		}

		set("MDM.security_provider.login_module.name", "Bottom module",
				"MDM.security_provider.login_module.position", "BOTTOM");
		// "BOTTOM" in upper case is accepted; the module comes after the earlier providers and the
		// top module, at sequence before.size() + 2.
		AddLoginModule.main(new String[0]);
		assertEquals(before.size() + 2, provider(security, "Bottom module").getSequence());
	}
}
