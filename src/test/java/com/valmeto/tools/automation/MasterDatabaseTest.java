/*
 * Exercises the application export and import tools and the DatabaseUtil helpers against the
 * master database, opening a JDBC connection before each test and closing it after. The export
 * tool writes the stored application blob to a zip, and storedApp reads that zip back into a map
 * of entry name to content, so an import can be checked as a change to exactly one entry. Tests
 * that change shared rows put the old values back in finally blocks, so the other tests see the
 * original data.
 */
package com.valmeto.tools.automation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IddGetApp, IddImportToExistingApp and DatabaseUtil against the stand-in master database.
 */
public class MasterDatabaseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Connection conn;

	@BeforeClass
	public static void startStandIns() throws Exception {
		StandIns.start();
	}

	@Before
	public void connect() throws Exception {
		conn = DatabaseUtil.getConnection(StandIns.prop());
	}

	@After
	public void close() {
		DatabaseUtil.closeConnection(conn);
	}

	/**
	 * setObject binds the single parameter, so one helper serves a byte array, a long or a string.
	 */
	private void update(String sql, Object value) throws Exception {
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setObject(1, value);
		stmt.executeUpdate();
		stmt.close();
	}

	/** name to content of each entry of the stored application, as IddGetApp writes it */
	private Map<String, String> storedApp() throws Exception {
		// nanoTime gives each call a file of its own, since one test calls storedApp several
		// times.
		String zip = tmp.getRoot() + "/app" + System.nanoTime() + ".zip";
		IddGetApp.main(new String[] { "CustomerApp", zip });
		Map<String, String> entries = new HashMap<String, String>();
		ZipFile zipFile = new ZipFile(zip);
		for (ZipEntry entry : java.util.Collections.list(zipFile.entries())) {
			// Content is decoded with the platform's default charset, which is enough to compare
			// the small text entries used here.
			entries.put(entry.getName(), new String(zipFile.getInputStream(entry).readAllBytes()));
		}
		zipFile.close();
		return entries;
	}

	@Test
	public void iddGetAppWritesTheStoredZip() throws Exception {
		File out = new File(tmp.getRoot(), "out.zip");
		IddGetApp.main(new String[] { "CustomerApp", out.getPath() });

		ResultSet rset = conn.createStatement().executeQuery(
				"select blob_data from c_repos_ds_config where config_name = 'CustomerApp'");
		rset.next();
		// The written file must equal the stored blob byte for byte.
		assertArrayEquals(rset.getBytes(1), Files.readAllBytes(out.toPath()));
	}

	private File file(String name, String content) throws Exception {
		File file = new File(tmp.newFolder(), name);
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	@Test
	public void iddImportStoresEachTypeUnderItsName() throws Exception {
		// Each import below must change only the entry of its type: -BDDConfiguration stores under
		// BDDConfig.xml whatever the file is called, -DataImportTemplate under
		// data-import-template-config.xml, and -bddbundle keeps the file's own name.
		Map<String, String> before = storedApp();

		IddImportToExistingApp.main(new String[] { "CustomerApp", "-BDDConfiguration", file("my.xml", "<new/>").getPath() });
		Map<String, String> expected = new HashMap<String, String>(before);
		expected.put("BDDConfig.xml", "<new/>");
		assertEquals(expected, storedApp());

		IddImportToExistingApp.main(new String[] { "CustomerApp", "-DataImportTemplate", file("x.xml", "<import/>").getPath() });
		expected.put("data-import-template-config.xml", "<import/>");
		assertEquals(expected, storedApp());

		IddImportToExistingApp.main(new String[] { "CustomerApp", "-bddbundle", file("BDDBundle_fr.properties", "t=fr").getPath() });
		expected.put("BDDBundle_fr.properties", "t=fr");
		assertEquals(expected, storedApp());

		// the temporary folders are gone
		assertEquals(0, new File("target/idd-temp").list().length);
	}

	@Test
	public void aFailedExportOrImportExitsWithStatusOneAndStoresNothing() throws Exception {
		// An output path inside a missing folder makes the export fail with status 1.
		assertEquals(1, StandIns.run(IddGetApp.class, "CustomerApp", tmp.getRoot() + "/no-such-folder/app.zip"));
		assertTrue(StandIns.log().contains("FAILED: Idd get application zip file failed."));

		String query = "select blob_data from c_repos_ds_config where config_name = 'CustomerApp'";
		ResultSet rset = conn.createStatement().executeQuery(query);
		rset.next();
		byte[] stored = rset.getBytes(1);
		// the stored application is cut short inside its first entry
		byte[] cut = Arrays.copyOf(stored, 60);
		update("update c_repos_ds_config set blob_data = ? where config_name = 'CustomerApp'", cut);
		// Points the temporary directory at the JUnit folder, so files of the failed import land
		// there and not in target/idd-temp, which another test expects to be empty.
		StandIns.prop().setProperty("MDM.temp_directory_name", tmp.getRoot().getPath());
		try {
			assertEquals(1, StandIns.run(IddImportToExistingApp.class, "CustomerApp", "-BDDConfiguration",
					file("my.xml", "<new/>").getPath()));
			rset = conn.createStatement().executeQuery(query);
			rset.next();
			// The blob must still be the cut copy, so a failed import writes nothing back.
			assertArrayEquals(cut, rset.getBytes(1));
		} finally {
			// Restores the full blob even when an assertion fails, since the other tests read this
			// row.
			update("update c_repos_ds_config set blob_data = ? where config_name = 'CustomerApp'", stored);
			StandIns.resetProperties();
		}
	}

	@Test
	public void nextRowidFromMasterIsMachineIdAndBase36OfTheCount() throws Exception {
		// A count of 72 is 2*36+0, "20" in base 36, so the stored count is used as is and then
		// advanced to 73, giving "21". 36*36-1 = 1295 gives "ZZ", and the next call, 1296, gives
		// "100".
		update("update C_REPOS_SEQUENCE set key_count = ?", 72L);
		assertEquals("SVR1.20", DatabaseUtil.getNextRowidFromMaster(conn));
		assertEquals("SVR1.21", DatabaseUtil.getNextRowidFromMaster(conn));
		update("update C_REPOS_SEQUENCE set key_count = ?", 36L * 36 - 1);
		assertEquals("SVR1.ZZ", DatabaseUtil.getNextRowidFromMaster(conn));
		assertEquals("SVR1.100", DatabaseUtil.getNextRowidFromMaster(conn));
	}

	@Test
	public void generatedRowidsAreNewOnEachCall() throws Exception {
		// Ids must start with the first argument and a dot, and two plain calls and the system
		// variant must each give a different id.
		String first = DatabaseUtil.generateNewRowId(conn, 11, 1);
		String second = DatabaseUtil.generateNewRowId(conn, 11, 1);
		String system = DatabaseUtil.generateNewRowIdForSystem(conn, 11, 1);
		assertTrue(first.startsWith("11."));
		assertNotEquals(first, second);
		assertNotEquals(second, system);
	}

	@Test
	public void onlyA95ReleaseIsBefore96() throws Exception {
		// The assertion needs "10.4.0" to count as 9.6 or later, which a plain string comparison
		// would get wrong because "1" sorts before "9".
		assertEquals("10.4.0", DatabaseUtil.getMdmDbRelease(conn));
		assertTrue(DatabaseUtil.isMdmDatabase96Plus(conn));
		update("update c_repos_db_version set release_name = ?", "9.5.1");
		try {
			assertFalse(DatabaseUtil.isMdmDatabase96Plus(conn));
		} finally {
			// Restored in finally so later tests see the original release.
			update("update c_repos_db_version set release_name = ?", "10.4.0");
		}
	}
}
