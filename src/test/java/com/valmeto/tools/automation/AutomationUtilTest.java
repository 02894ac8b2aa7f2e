/*
 * Checks that AutomationUtil.zipIt and unzip give back the files of a flat folder, that unzip
 * creates the folders named in entry paths, and that it leaves out an entry whose path leads above
 * the target folder while still writing the entries after it. Every test works inside a JUnit
 * TemporaryFolder.
 */
package com.valmeto.tools.automation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AutomationUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unzipGivesBackWhatZipItPacked() throws Exception {
		File source = tmp.newFolder("source");
		Files.write(new File(source, "BDDConfig.xml").toPath(), "<config/>".getBytes());
		Files.write(new File(source, "BDDBundle.properties").toPath(), "a=b".getBytes());
		// The zip sits in the root, outside both source and target, so it is neither packed into
		// itself nor counted among the unpacked files.
		String zip = tmp.getRoot() + "/app.zip";

		AutomationUtil.zipIt(source.getPath(), zip);
		File target = tmp.newFolder("target");
		AutomationUtil.unzip(zip, target.getPath());

		// Exactly two names in the target means unzip wrote nothing beside the two packed files.
		assertEquals(2, target.list().length);
		assertArrayEquals("<config/>".getBytes(), Files.readAllBytes(new File(target, "BDDConfig.xml").toPath()));
		assertArrayEquals("a=b".getBytes(), Files.readAllBytes(new File(target, "BDDBundle.properties").toPath()));
	}

	@Test
	public void unzipMakesTheFoldersOfItsEntries() throws Exception {
		String zip = tmp.getRoot() + "/folders.zip";
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		// "help/en/" has no entry of its own, so unzip has to create that parent folder before
		// writing the file.
		zos.putNextEntry(new ZipEntry("help/"));
		zos.putNextEntry(new ZipEntry("help/en/index.html"));
		zos.write("<html/>".getBytes());
		zos.close();
		File target = tmp.newFolder("target");

		AutomationUtil.unzip(zip, target.getPath());

		assertArrayEquals("<html/>".getBytes(), Files.readAllBytes(new File(target, "help/en/index.html").toPath()));
	}

	@Test
	public void unzipSkipsAnEntryThatClimbsOutOfTheTarget() throws Exception {
		String zip = tmp.getRoot() + "/evil.zip";
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		// "../escaped.txt" resolves to the temporary root, the parent of target; the entry after
		// it must still be written.
		zos.putNextEntry(new ZipEntry("../escaped.txt"));
		zos.write("x".getBytes());
		zos.putNextEntry(new ZipEntry("kept.txt"));
		zos.write("y".getBytes());
		zos.close();
		File target = tmp.newFolder("target");

		AutomationUtil.unzip(zip, target.getPath());

		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
		assertArrayEquals("y".getBytes(), Files.readAllBytes(new File(target, "kept.txt").toPath()));
	}
}
