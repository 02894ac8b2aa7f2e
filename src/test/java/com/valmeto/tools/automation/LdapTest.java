/*
 * Runs the LDAP connection check and the user and group synchronization tools in this JVM, then
 * reads the result back through the hub's admin API with helpers for users, roles, ORS membership
 * and group members. Before each test it logs in again and clears the log, and afterwards it puts
 * the settings back, so a change to the shared properties lasts for one test only. The expected
 * names, attributes, roles and group members come from the directory that StandIns.start brings
 * up.
 */
package com.valmeto.tools.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.delos.cmx.server.admin.AdminLogin;
import com.delos.cmx.server.admin.security.AdminDataSecurity;
import com.delos.cmx.server.datalayer.ConnectionData;
import com.delos.cmx.server.datalayer.repository.database.ReposDatabase;
import com.delos.cmx.server.datalayer.repository.security.ReposSamRole;
import com.delos.cmx.server.datalayer.repository.security.ReposUser;
import com.delos.cmx.server.datalayer.repository.security.ReposUserGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LdapConnection, LdapUserSynchronization and LdapGroupSynchronization against the stand-in
 * directory and hub.
 */
public class LdapTest {

	private static final String ORS = "localhost-orcl-CMX_ORS";
	private static final String ORS2 = "localhost-orcl-CMX_ORS2";

	private AdminLogin adminLogin;
	private AdminDataSecurity security;
	private ConnectionData conn;

	@BeforeClass
	public static void startStandIns() throws Exception {
		StandIns.start();
	}

	@Before
	public void login() throws Exception {
		adminLogin = AutomationUtil.getAdminLogin();
		security = AutomationUtil.getAdminDataSecurity();
		conn = AutomationUtil.getConnectionData(adminLogin);
		StandIns.clearLog();
	}

	@After
	public void resetProperties() throws Exception {
		StandIns.resetProperties();
	}

	private ReposUser user(String name) throws Exception {
		// Scans every hub user for an exact, case-sensitive name match and returns null when none
		// matches; the cast relies on the result data being a list of ReposUser.
		for (ReposUser user : (List<ReposUser>) adminLogin.getUsers(conn).getResultData()) {
			if (user.getUserName().equals(name)) {
				return user;
			}
		}
		return null;
	}

	private ConnectionData ors(String databaseId) throws Exception {
		return AutomationUtil.getOrsConnectionData(adminLogin, conn, databaseId);
	}

	/**
	 * Names are sorted, so comparing with a string such as "[DataSteward, Manager]" does not
	 * depend on the order the hub returns roles.
	 */
	private String rolesOf(String name, String databaseId) throws Exception {
		List<String> names = new ArrayList<String>();
		for (ReposSamRole role : security.getSamRolesByUser(ors(databaseId), user(name))) {
			names.add(role.getName());
		}
		Collections.sort(names);
		return names.toString();
	}

	private boolean inOrs(String name, String databaseId) throws Exception {
		ReposDatabase database = AutomationUtil.getOrsDatabase(adminLogin, conn, databaseId);
		// user(name) must find the user; for an unknown name null is passed on to the hub.
		return (Boolean) adminLogin.isUserInDatabase(conn, database, user(name)).getResultData();
	}

	private String usersOfGroup(String databaseId, String group) throws Exception {
		// Gives the sorted usernames of the group with that exact name in the ORS, or null when
		// the ORS has no such group.
		for (ReposUserGroup userGroup : AutomationUtil.getUserGroups(security, ors(databaseId))) {
			if (userGroup.getName().equals(group)) {
				List<String> names = new ArrayList<String>();
				for (ReposUser user : userGroup.getUsers()) {
					names.add(user.getUserName());
				}
				Collections.sort(names);
				return names.toString();
			}
		}
		return null;
	}

	/**
	 * Commits an externally authenticated user with an empty password and assigns it to the first
	 * ORS only, giving the tests a hub user that synchronization either removes or keeps depending
	 * on the cleanup setting.
	 */
	private void externalUserInOrs(String name) throws Exception {
		ReposUser user = ReposUser.createUser(name, "");
		user.setExternallyAuthenticated(true);
		List<ReposUser> users = new ArrayList<ReposUser>();
		users.add((ReposUser) adminLogin.commitUser(conn, user).getResultData());
		List<ReposDatabase> databases = new ArrayList<ReposDatabase>();
		databases.add(AutomationUtil.getOrsDatabase(adminLogin, conn, ORS));
		adminLogin.assignUsersToDatabases(conn, users, databases);
	}

	@Test
	public void ldapConnectionConnectsSearchesAndRefusesAWrongPassword() throws Exception {
		// Without arguments main only connects and logs success; with "-search" and a filter it
		// logs each attribute of the matches as "name -> name: value".
		LdapConnection.main(new String[0]);
		assertTrue(StandIns.log().endsWith("SUCCESSFUL: Connection to LDAP server was successful."));

		LdapConnection.main(new String[] { "-search", "uid=jdoe" });
		assertTrue(StandIns.log().contains("mail -> mail: john.doe@example.com"));

		StandIns.prop().setProperty("LDAP.Password", "wrong");
		// The wrong password is tried in a separate JVM through StandIns.run, so the exit status 1
		// can be checked without ending this JVM.
		assertEquals(1, StandIns.run(LdapConnection.class));
		assertTrue(StandIns.log().contains("FAILED: Ldap Connection failed. Either ldap server, username or password is not correct in automation.properties."));
	}

	@Test
	public void userSynchronizationMakesHubUsersFollowLdapRoles() throws Exception {
		externalUserInOrs("left-ldap");
		// With the settings of the test copy, the run fills names, email and roles from the
		// directory and takes left-ldap out of the first ORS, taking and releasing a lock on that
		// ORS.
		LdapUserSynchronization.main(new String[0]);

		ReposUser jdoe = user("jdoe");
		assertTrue(jdoe.isExternallyAuthenticated());
		assertEquals("John", jdoe.getFirstName());
		assertEquals("john.doe@example.com", jdoe.getEmailAddress());
		assertEquals("[DataSteward]", rolesOf("jdoe", ORS));
		assertEquals("[DataSteward, Manager]", rolesOf("asmith", ORS));
		assertEquals("[Auditor]", rolesOf("bwayne", ORS2));
		assertTrue(inOrs("bwayne", ORS2));
		assertFalse(inOrs("left-ldap", ORS));
		assertTrue(StandIns.log().contains("Lock on '" + ORS + "' taken"));
		assertTrue(StandIns.log().contains("Lock on '" + ORS + "' released"));

		// up to date: no role is written again, and without cleanup other users stay
		externalUserInOrs("kept-user");
		// On a second run the roles already match, so no "Roles of user" line is logged, and with
		// cleanup off kept-user stays in the ORS.
		StandIns.prop().setProperty("LDAP.cleanup.before.sync", "false");
		StandIns.clearLog();
		LdapUserSynchronization.main(new String[0]);
		assertFalse(StandIns.log().contains("Roles of user"));
		assertTrue(inOrs("kept-user", ORS));
		assertEquals("[DataSteward, Manager]", rolesOf("asmith", ORS));

		// one user only, created again as administrator
		adminLogin.deleteUser(conn, jdoe);
		StandIns.clearLog();
		// The name is given in upper case and must still find the directory user; "-admin true"
		// makes the newly created user an administrator.
		LdapUserSynchronization.main(new String[] { "-u", "JDOE", "-admin", "true" });
		assertTrue(user("jdoe").isAdministrator());
		assertEquals("[DataSteward]", rolesOf("jdoe", ORS));
		// Splitting on the phrase yields one piece more than its occurrences, so a result of 1
		// means exactly one user's roles were written.
		assertEquals(1, StandIns.log().split("Roles of user").length - 1);
	}

	@Test
	public void groupSynchronizationMakesGroupsHoldExactlyTheLdapMembers() throws Exception {
		externalUserInOrs("not-a-steward");
		// The group starts with a member the directory group does not list; afterwards it must
		// hold exactly the two directory members.
		ReposUserGroup stewards = new ReposUserGroup("Stewards");
		stewards.addUsers(Collections.singletonList(user("not-a-steward")));
		security.commitUserGroup(ors(ORS), stewards);
		// Raising the count to 3 adds a third mapping whose hub group does not exist; it is logged
		// and skipped, and the run still ends successfully.
		StandIns.prop().setProperty("LDAP.number.of.ldapgroups", "3");
		StandIns.prop().setProperty("LDAP.groupname.for.ldap.search2", "cn=stewards_group");
		StandIns.prop().setProperty("LDAP.group.attribute_name.for.userlist2", "member");
		StandIns.prop().setProperty("LDAP.MDM.ORS.group.databaseId2", ORS2);
		StandIns.prop().setProperty("LDAP.MDM.groupname2", "NoSuchGroup");

		LdapGroupSynchronization.main(new String[0]);

		assertEquals("[asmith, jdoe]", usersOfGroup(ORS, "Stewards"));
		assertEquals("[bwayne]", usersOfGroup(ORS2, "Auditors"));
		assertTrue(StandIns.log().contains("Groupname 'NoSuchGroup' not found"));
		assertTrue(StandIns.log().endsWith("SUCCESSFUL: User synchronization from LDAP to MDM was successful."));

		// a wrong member attribute leaves the group as it is
		StandIns.prop().setProperty("LDAP.group.attribute_name.for.userlist1", "memberx");
		LdapGroupSynchronization.main(new String[0]);
		assertEquals("[bwayne]", usersOfGroup(ORS2, "Auditors"));

		// an ORS id that the hub lists under another case is skipped, and the other ids still run
		StandIns.prop().setProperty("LDAP.MDM.ORS.group.databaseId0", ORS.toUpperCase());
		StandIns.prop().setProperty("LDAP.group.attribute_name.for.userlist1", "member");
		StandIns.prop().setProperty("LDAP.groupname.for.ldap.search1", "cn=stewards_group");
		LdapGroupSynchronization.main(new String[0]);
		assertEquals("[asmith, jdoe]", usersOfGroup(ORS2, "Auditors"));
	}

	@Test
	public void strippedMemberNamesKeepTheirEscapedComma() throws Exception {
		// With stripping on, a member whose name holds an escaped comma must still resolve to its
		// username instead of being cut at that comma.
		StandIns.prop().setProperty("LDAP.strip_slashes_from_usernames", "yes");
		StandIns.prop().setProperty("LDAP.number.of.ldapgroups", "1");
		StandIns.prop().setProperty("LDAP.groupname.for.ldap.search0", "cn=escaped_names_group");
		StandIns.prop().setProperty("LDAP.MDM.groupname0", "Managers");

		LdapGroupSynchronization.main(new String[0]);
		assertEquals("[asmith, jroe]", usersOfGroup(ORS, "Managers"));

		// a name without an escaped comma is cut at its first comma
		LdapUserSynchronization.main(new String[0]);
		assertTrue(inOrs("bwayne", ORS2));

		// without the username attribute, the name is the value of the lookup string
		StandIns.prop().remove("LDAP.attribute_name.for.username");
		LdapGroupSynchronization.main(new String[0]);
		assertEquals("[Roe, Jane, asmith]", usersOfGroup(ORS, "Managers"));
	}
}
