/*
 * Checks that each app server setting leads to a working admin login, that the lock tool refreshes
 * the server cache with either a plain or an encrypted admin password, and that a failed login or
 * connection check ends a tool run with status 1. All tests share the settings object from
 * StandIns.prop and the contexts cached in static fields, so the @After step restores both before
 * the next test runs.
 */
package com.valmeto.tools.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * AppserverContext, JbossContext and AcquireReleaseLock against the stand-in hub.
 */
public class AppserverConnectionTest {

	@BeforeClass
	public static void startStandIns() throws Exception {
		StandIns.start();
	}

	/** The contexts are cached per JVM; this lets one test choose another app server. */
	private static void forgetContexts() throws Exception {
		// Clears, by reflection, every static field named initialContext and sets to false every
		// field whose name starts with "is", in each of the five context classes, so the next
		// lookup builds its context again from the current settings.
		for (Class<?> type : new Class<?>[] { AppserverContext.class, JbossContext.class, Jboss7Context.class,
				WeblogicContext.class, WebsphereContext.class }) {
			for (Field field : type.getDeclaredFields()) {
				field.setAccessible(true);
				if (field.getName().equals("initialContext")) {
					field.set(null, null);
				} else if (field.getName().startsWith("is")) {
					field.set(null, false);
				}
			}
		}
	}

	@After
	public void backToDefault() throws Exception {
		StandIns.resetProperties();
		forgetContexts();
	}

	@Test
	public void everyAppserverTypeReachesTheHub() throws Exception {
		// Each row gives type, version and the secured flag. Settings are not reset between rows,
		// so the empty first row runs with the test copy as it is, and the last two rows still
		// carry version 7 from the row before.
		String[][] servers = { {}, { "jboss", "5" }, { "jboss", "7" }, { "jboss", "7", "true" }, { "weblogic" },
				{ "websphere" } };
		for (String[] server : servers) {
			forgetContexts();
			if (server.length > 0) {
				StandIns.prop().setProperty("appserver.type", server[0]);
			}
			if (server.length > 1) {
				StandIns.prop().setProperty("appserver.version", server[1]);
			}
			// The flag is written on every row, so "true" applies only to the row that asks for
			// it.
			StandIns.prop().setProperty("cmx.jboss7.security.enabled", server.length > 2 ? server[2] : "false");

			// Only rows whose own version is "7" expect isJboss7Appserver to be true; the later
			// rows expect false even though version 7 is still set.
			assertEquals(server.length > 1 && server[1].equals("7"), AppserverContext.isJboss7Appserver());
			assertEquals("stand-in hub", AutomationUtil.getAdminLogin().getServerProperties().getProperty("version"));
		}
	}

	@Test
	public void jbossCheckReadsTheServerVersionThroughTheAdaptor() throws Exception {
		new JbossContext().lookupTest();
	}

	@Test
	public void acquireReleaseLockRefreshesTheCacheOfTheMasterConnection() throws Exception {
		StandIns.clearLog();
		AcquireReleaseLock.main(new String[0]);
		assertTrue(StandIns.log().contains("Server cache refreshed for 'localhost-orcl-CMX_SYSTEM'"));
		assertTrue(StandIns.log().endsWith("SUCCESSFUL: servercache refresh was successful."));

		// The second run drops the plain password and gives only the encrypted one, so the lock
		// tool must log in with that.
		StandIns.prop().remove("MDMAdminPassword");
		StandIns.prop().setProperty("MDMAdminEncryptedPassword", com.delos.util.StringUtil.blowfishEncrypt("admin"));
		StandIns.clearLog();
		AcquireReleaseLock.main(new String[0]);
		assertTrue(StandIns.log().endsWith("SUCCESSFUL: servercache refresh was successful."));
	}

	@Test
	public void aWrongPasswordFailsTheLoginAndEndsEveryHubToolWithStatusOne() throws Exception {
		StandIns.prop().setProperty("MDMAdminPassword", "wrong");
		for (Class<?> tool : new Class<?>[] { AcquireReleaseLock.class, CreateUsers.class, DeleteUsers.class,
				AssignUsersToDatabases.class, AssignRolesToUser.class, AddLoginModule.class,
				LdapUserSynchronization.class, LdapGroupSynchronization.class }) {
			StandIns.clearLog();
			// StandIns.run starts the tool in a separate JVM with the current settings, so its
			// exit status comes back here instead of ending the test JVM.
			assertEquals(tool.getName(), 1, StandIns.run(tool));
			assertTrue(StandIns.log().contains("AccessException"));
			assertTrue(StandIns.log().contains("FAILED: "));
		}
		assertFalse(StandIns.log().contains("Server cache refreshed"));
	}

	@Test
	public void aFailedConnectionCheckExitsWithStatusOne() throws Exception {
		// An RMI port of 1 makes the connection check fail.
		StandIns.prop().setProperty("jboss.rmiport", "1");
		assertEquals(1, StandIns.run(JbossContext.class));
		assertTrue(StandIns.log().contains("FAILED: Connection to Jboss failed."));
		// The port of 1 is still set when the hostname is removed, so the generic check runs with
		// both changes.
		StandIns.prop().remove("jboss.hostname");
		assertEquals(1, StandIns.run(AppserverContext.class));
		assertTrue(StandIns.log().contains("FAILED: Connection to appserver failed."));
	}
}
