package com.valmeto.tools.automation;

import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import standin.StandInServers;

/**
 * Starts the stand-ins of stubs/ once per test JVM, on ports of their own, points the tools at
 * them with a copy of automation.properties, and keeps every log message for the tests to read.
 */
public class StandIns {

	public static final String TEST_PROPERTIES = "target/test-automation.properties";

	private static boolean started = false;
	private static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	public static synchronized void start() throws Exception {
		// Every test class calls start, and only the first call does the work.
		if (started) {
			return;
		}
		Properties prop = new Properties();
		prop.load(new FileReader("automation.properties"));
		// All app server ports point at one port, so every appserver.type reaches the same hub.
		for (String port : new String[] { "jboss.rmiport", "jboss.remote_port", "weblogic.port", "websphere.rmi_port" }) {
			prop.setProperty(port, "21099");
		}
		prop.setProperty("MDM.master_database.portnumber", "21521");
		prop.setProperty("LDAP.Server", "ldap://localhost:20389");
		prop.setProperty("MDM.temp_directory_name", "target/idd-temp");
		prop.store(new FileWriter(TEST_PROPERTIES), "test copy of automation.properties");
		// This is set before the tools read their settings, so they load the test copy.
		AutomationUtil.PROPERTIES_FILE_NAME = TEST_PROPERTIES;

		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				// Only the rendered message is kept, without level or logger.
				messages.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		StandInServers.start(prop);
		// The flag is set only after the servers are up, so a failed start is tried again by the
		// next class.
		started = true;
	}

	/** The settings the tools read; a test changes them in place. */
	public static Properties prop() {
		return AutomationUtil.getProperties();
	}

	/** Puts the settings back as the test copy of automation.properties has them. */
	public static void resetProperties() throws Exception {
		// Clearing first means keys a test added do not survive the reload.
		prop().clear();
		prop().load(new FileReader(TEST_PROPERTIES));
	}

	/**
	 * Runs the tool in a JVM of its own, as a user does, with the settings as they are now; keeps
	 * its output as the log and returns its exit status.
	 */
	public static int run(Class<?> tool, String... args) throws Exception {
		String settings = "target/run-automation.properties";
		// The current settings, with the test's changes, go to a file that the child finds through
		// the environment variable below.
		prop().store(new FileWriter(settings), "settings of one tool run");
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), tool.getName()));
		command.addAll(Arrays.asList(args));
		// Error output is merged, so exception text reaches the log too.
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("MDM.MISC_AUTOMATION_TOOL.AUTOMATION_PROP_FILE", settings);
		Process process = builder.start();
		// Output is read fully before waitFor, so a full pipe cannot block the child.
		messages.add(new String(process.getInputStream().readAllBytes()));
		return process.waitFor();
	}

	/** Forgets the messages logged so far. */
	public static void clearLog() {
		messages.clear();
	}

	/** The messages logged since the last clearLog, joined by new lines. */
	public static String log() {
		// Iterating a synchronizedList requires holding its lock, and join iterates.
		synchronized (messages) {
			return String.join("\n", messages);
		}
	}
}
