/*
 * Shared helpers for the automation tools, holding one cached properties object that the other
 * methods read. getProperties loads the file once and keeps it in prop; getConnectionData reads
 * prop directly, so getProperties must have run first or it throws NullPointerException. The bean
 * lookups feed getConnectionData, whose login result is then passed to the database search
 * helpers, which walk the map from getAllDatabases. The file helpers support working on archives:
 * getTempDirname makes a unique work directory, unzip fills it, zipIt packs a directory's
 * top-level files, and delete removes the tree afterwards.
 */
package com.valmeto.tools.automation;

import com.delos.cmx.server.admin.AdminLock;
import com.delos.cmx.server.admin.AdminLogin;
import com.delos.cmx.server.admin.Result;
import com.delos.cmx.server.admin.security.AdminDataSecurity;
import com.delos.cmx.server.datalayer.ConnectionData;
import com.delos.cmx.server.datalayer.repository.ReposException;
import com.delos.cmx.server.datalayer.repository.database.ReposDatabase;
import com.delos.cmx.server.datalayer.repository.security.AccessException;
import com.delos.cmx.server.datalayer.repository.security.ReposUserGroup;
import com.delos.util.StringUtil;
import com.siperian.sif.server.ejb.AdminSif;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * This is an utility class which have common and generic functions.
 * 
 */
public class AutomationUtil {

	private static final Logger log = Logger.getLogger(AutomationUtil.class);

	public static String DEBUG = "DEBUG";
	public static String INFO = "INFO";
	public static String WARNING = "Warning";
	public static String ERROR = "ERROR";
	public static String FATAL = "FATAL";

	public final static String P_PROPERTIES_INTERNAL = "cmx.properties.internal";
	public static String PROPERTIES_FILE_NAME = "automation.properties";
	public final static String INTERNAL_PROPERTIES = "internal";

	public static boolean debug = true;

	/**
	 * Appended to every temporary directory name and post-incremented, so two calls in the same
	 * nanosecond still get different names within one JVM.
	 */
	private static int TempDirCounter = 0;
	/**
	 * Filled lazily by getProperties and shared by every later call, including getConnectionData.
	 */
	private static Properties prop = null;

	/**
	 * The environment variable wins when set; otherwise the default name is used, and a relative
	 * name is resolved by FileReader against the working directory.
	 */
	private static String getAutomationPropertiesFile() {
		String automationPropertiesFile = null;
		String sysFileName = System
				.getenv("MDM.MISC_AUTOMATION_TOOL.AUTOMATION_PROP_FILE");
		if (sysFileName != null) {
			automationPropertiesFile = sysFileName;
		} else {
			automationPropertiesFile = PROPERTIES_FILE_NAME;
		}
		log.info("Automation Property filename - " + automationPropertiesFile);
		return automationPropertiesFile;
	}

	/**
	 * The object is created before loading and kept even when the file is missing or unreadable:
	 * the error is only logged, and later calls return that same object without trying the file
	 * again.
	 */
	public static Properties getProperties() {
		if (prop == null) {
			prop = new AutomationProperties();
			String propFilename = getAutomationPropertiesFile();
			try {
				FileReader reader = new FileReader(propFilename);
				prop.load(reader);
				reader.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				log.error(e1);
				log.error("Unable to read file " + propFilename);
			} catch (IOException e1) {
				e1.printStackTrace();
				log.error(e1);
				log.error("reader IOException for file " + propFilename);
			}
		}
		return prop;
	}

	/**
	 * Like the three lookups after it, this resolves a bean by name through AppserverContext and
	 * casts it to the requested interface; lookup failures reach the caller as NamingException or
	 * RemoteException.
	 */
	public static AdminLock getAdminLock() throws NamingException,
			RemoteException {
		AdminLock adminLock = (AdminLock) AppserverContext.lookup(
				"AdminLockBean", AdminLock.class);
		log.debug("Lookup for JMX adaptop AdminLockBean is successful.");
		return adminLock;
	}

	public static AdminLogin getAdminLogin() throws NamingException,
			RemoteException {
		AdminLogin adminLogin = (AdminLogin) AppserverContext.lookup(
				"AdminLoginBean", AdminLogin.class);
		log.debug("Lookup for JMX adaptop AdminLoginBean is successful.");
		return adminLogin;
	}

	public static AdminSif getAdminSif() throws NamingException,
			RemoteException {
		AdminSif adminSif = (AdminSif) AppserverContext.lookup("AdminSifBean",
				AdminSif.class);
		log.debug("Lookup for JMX adaptop AdminSifBean is successful.");
		return adminSif;
	}

	public static AdminDataSecurity getAdminDataSecurity()
			throws NamingException, RemoteException {
		AdminDataSecurity adminDataSecurity = (AdminDataSecurity) AppserverContext.lookup(
				"AdminDataSecurityBean", AdminDataSecurity.class);
		log.debug("Lookup for JMX adaptop AdminDataSecurityBean is successful.");
		return adminDataSecurity;
	}

	public static void printConnectionInfo(ConnectionData conn) {
		log.debug("    Database connectionUrl - " + conn.getConnectionUrl());
		log.debug("    Database databaseName - " + conn.getDatabaseName());
		log.debug("    Database databaseId - " + conn.getDatabaseId());
		log.debug("    Database hasWriteLock - " + conn.getHasWriteLock());
	}

	/**
	 * The admin username is trimmed, but a plain password is used as written and
	 * blowfish-encrypted here. When no plain password is set, MDMAdminEncryptedPassword is passed
	 * as it stands, so loginUser always gets the encrypted form.
	 */
	public static ConnectionData getConnectionData(AdminLogin adminLogin)
			throws NamingException, RemoteException, AccessException {

		String username = prop.getProperty("MDMAdminUsername").trim();
		String password = prop.getProperty("MDMAdminPassword");
		if (password == null) { // no plain password, use the encrypted one
			password = prop.getProperty("MDMAdminEncryptedPassword");
		} else { // encrypt the plain password
			password = StringUtil.blowfishEncrypt(password);
		}

		log.debug("Calling AdminLogin.loginUser ejb to to get the database connection ...");
		ConnectionData conn = adminLogin.loginUser(username, password);
		log.debug("Called AdminLogin.loginUser ejb to to get the database connection ...");
		printConnectionInfo(conn);
		return conn;
	}

	/**
	 * Logs in to each database in the map's iteration order until the connection's databaseId
	 * matches ignoring case, so every database ahead of the match is also logged in to. With ids
	 * ORS_A then ORS_B, a request for "ors_b" logs in twice and returns the second connection;
	 * null means no match.
	 */
	public static ConnectionData getOrsConnectionData(AdminLogin adminLogin,
			ConnectionData conn, String databaseId) throws NamingException,
			RemoteException, AccessException {
		log.debug("Calling AdminLogin.getAllDatabases ejb to get all databases ...");
		Result result = adminLogin.getAllDatabases(conn);
		log.debug("Called AdminLogin.getAllDatabases ejb to get all databases ...");
		Map map = (Map) result.getResultData();
		Iterator mapIt = map.values().iterator();
		while (mapIt.hasNext()) {
			ReposDatabase database = (ReposDatabase) mapIt.next();
			log.debug("Calling AdminLogin.loginToDatabase ejb ...");
			ConnectionData conn2 = adminLogin.loginToDatabase(conn, database);
			log.debug("Called AdminLogin.loginToDatabase ejb ...");
			if (conn2.getDatabaseId().equalsIgnoreCase(databaseId)) {
				return conn2;
			}
		}
		return null;
	}

	/**
	 * Same walk as getOrsConnectionData, but it returns the repository entry, and the match is on
	 * the id reported by the login connection rather than on the entry itself.
	 */
	public static ReposDatabase getOrsDatabase(AdminLogin adminLogin,
			ConnectionData conn, String databaseId) throws NamingException,
			RemoteException, AccessException {
		log.debug("Calling AdminLogin.getAllDatabases ejb to get all databases ...");
		Result result = adminLogin.getAllDatabases(conn);
		log.debug("Called AdminLogin.getAllDatabases ejb to get all databases ...");
		Map map = (Map) result.getResultData();
		Iterator mapIt = map.values().iterator();
		while (mapIt.hasNext()) {
			ReposDatabase database = (ReposDatabase) mapIt.next();
			log.debug("Calling AdminLogin.loginToDatabase ejb ...");
			ConnectionData conn2 = adminLogin.loginToDatabase(conn, database);
			log.debug("Called AdminLogin.loginToDatabase ejb ...");
			if (conn2.getDatabaseId().equalsIgnoreCase(databaseId)) {
				return database;
			}
		}
		return null;
	}

	/**
	 * No login is made here; the first entry flagged as master is returned, or null if none is
	 * flagged.
	 */
	public static ReposDatabase getMasterDatabase(AdminLogin adminLogin,
			ConnectionData conn) throws NamingException, RemoteException,
			AccessException {
		log.debug("Calling AdminLogin.getAllDatabases ejb to get all databases ...");
		Result result = adminLogin.getAllDatabases(conn);
		log.debug("Called AdminLogin.getAllDatabases ejb to get all databases ...");
		Map map = (Map) result.getResultData();
		Iterator mapIt = map.values().iterator();
		while (mapIt.hasNext()) {
			ReposDatabase database = (ReposDatabase) mapIt.next();
			if (database.isMasterDatabase())
				return database;
		}
		return null;
	}

	/**
	 * The cast requires the result data to be a LinkedList; its elements are copied into a new
	 * ArrayList, so the caller gets a list separate from the result object.
	 */
	public static List<ReposUserGroup> getUserGroups(
			AdminDataSecurity adminDataSecurity, ConnectionData conn)
			throws NamingException, RemoteException, AccessException,
			ReposException {
		List<ReposUserGroup> userGroups = new ArrayList<ReposUserGroup>();

		log.debug("Calling AdminLogin.getUserGroups ejb to get all databases ...");
		Result result = adminDataSecurity.getUserGroups(conn);
		log.debug("Called AdminLogin.getUserGroups ejb to get all databases ...");
		LinkedList list = (LinkedList) result.getResultData();
		Iterator listIt = list.iterator();

		while (listIt.hasNext()) {
			ReposUserGroup userGroup = (ReposUserGroup) listIt.next();
			userGroups.add(userGroup); // adding to return list
		}
		return userGroups;
	}

	/**
	 * When the local host name cannot be resolved, "unknown" is returned in place of an address.
	 */
	public static String getClientIp() {
		String clientIp = null;
		try {
			clientIp = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException exc) {
			clientIp = "unknown";
			exc.printStackTrace();
		}
		return clientIp;
	}

	/**
	 * The MDM.temp_directory_name property must be set. A separator is added only when the base
	 * lacks one: base "/tmp/work" gives "/tmp/work/temp<nanoTime>_0" on the first call and "_1" on
	 * the next. The directory and any missing parents are created.
	 */
	public static String getTempDirname(Properties prop) {
		String baseTempDirname = prop.getProperty("MDM.temp_directory_name")
				.trim();
		if (!baseTempDirname.endsWith("/") && !baseTempDirname.endsWith("\\")) {
			baseTempDirname = baseTempDirname + File.separator;
		}

		String tempDirname = baseTempDirname + "temp"
				+ Long.toString(System.nanoTime()) + "_" + TempDirCounter++;
		log.debug("Name of the temporary directory is '" + tempDirname + "'.");

		File tempDirectory = new File(tempDirname);
		tempDirectory.mkdirs();

		return tempDirname;
	}

	/**
	 * Used by unzip both as the read chunk size and as the output stream buffer size.
	 */
	public static final int BUFFER = 2048;

	public static void unzip(String zipfile, String tempDir) throws IOException {
		try {
			BufferedOutputStream dest = null;
			FileInputStream fis = new FileInputStream(zipfile);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
					fis));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				log.debug("Extracting: " + entry);

				// skip entries that would be written outside the target directory
				File outFile = new File(tempDir, entry.getName());
				// The trailing separator keeps a sibling such as "/tmp/d2" from passing as inside
				// "/tmp/d"; an entry named "../x" resolves above tempDir and is skipped.
				if (!outFile.getCanonicalPath().startsWith(
						new File(tempDir).getCanonicalPath() + File.separator)) {
					log.error("Skipping zip entry outside target directory: "
							+ entry.getName());
					continue;
				}
				// a folder entry, or a file in a folder that is not there yet
				if (entry.isDirectory()) {
					outFile.mkdirs();
					continue;
				}
				// Needed when an archive lists a nested file before, or without, its folder entry.
				outFile.getParentFile().mkdirs();

				int count;
				byte data[] = new byte[BUFFER];
				// write the files to the disk
				FileOutputStream fos = new FileOutputStream(tempDir
						+ File.separator + entry.getName());
				// Each file entry opens and closes its own stream; zis is read until the end of
				// the current entry, at which point read returns -1.
				dest = new BufferedOutputStream(fos, BUFFER);
				while ((count = zis.read(data, 0, BUFFER)) != -1) {
					dest.write(data, 0, count);
				}
				dest.flush();
				dest.close();
			}
			zis.close();
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is printed and rethrown unchanged, so callers still see the original
			// IOException.
			throw e;
		}
	}

	/**
	 * An existing destination is truncated by FileOutputStream, and transferFrom copies
	 * source.size() bytes starting at destination position 0; both channels are closed even when
	 * the copy throws.
	 */
	public static void copyFile(File sourceFile, File destFile)
			throws IOException {
		log.debug("copy file from " + sourceFile.getAbsolutePath() + " to "
				+ destFile.getAbsolutePath());
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	/**
	 * Only the direct children of unzipDirname are read, each opened as a file and stored under
	 * its bare name, so the archive is flat with no folder paths.
	 */
	public static void zipIt(String unzipDirname, String zipFile)
			throws IOException {
		byte[] buffer = new byte[1024];
		FileOutputStream fos = new FileOutputStream(zipFile);
		ZipOutputStream zos = new ZipOutputStream(fos);

		log.debug("Output to Zip : " + zipFile);

		File unzipDir = new File(unzipDirname);

		File[] fileList = unzipDir.listFiles();

		for (File file : fileList) {
			log.debug("File Added : " + file.getName() + ", fullpath of the file : "
					+ file.getAbsolutePath());
			ZipEntry ze = new ZipEntry(file.getName());
			zos.putNextEntry(ze);
			FileInputStream in = new FileInputStream(file.getAbsolutePath());
			int len;
			while ((len = in.read(buffer)) > 0) {
				zos.write(buffer, 0, len);
			}
			in.close();
		}

		// putNextEntry already closes the previous entry, so only the last one is left open for
		// this call.
		zos.closeEntry();

		// close zip file and outputstream
		zos.close();
		fos.close();
		log.debug("Done");
	}

	/**
	 * Works depth first: children are deleted before their directory, and the directory itself is
	 * removed only if its listing is empty afterwards, so one child that stays keeps every
	 * directory above it in place.
	 */
	public static void delete(File file) throws IOException {

		if (file.isDirectory()) {

			// directory is empty, then delete it
			if (file.list().length == 0) {

				file.delete();
				log.debug("Directory is deleted : " + file.getAbsolutePath());

			} else {

				// list all the directory contents
				String files[] = file.list();

				for (String temp : files) {
					// construct the file structure
					File fileDelete = new File(file, temp);

					// recursive delete
					delete(fileDelete);
				}

				// check the directory again, if empty then delete it
				if (file.list().length == 0) {
					file.delete();
					log.debug("Directory is deleted : " + file.getAbsolutePath());
				}
			}

		} else {
			// if file, then delete it
			file.delete();
			log.debug("File is deleted : " + file.getAbsolutePath());
		}
	}

}
