/*
 * Stand-in for the Oracle JDBC driver: no Oracle server can be had here. It accepts
 * jdbc:oracle:thin:@//host:port/service and hands the connection to the H2 server of
 * StandInServers at host:port, database service, in Oracle mode.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

	private static final String PREFIX = "jdbc:oracle:thin:@//";

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String hostPortService = url.substring(PREFIX.length());
		int slash = hostPortService.indexOf('/');
		String h2Url = "jdbc:h2:tcp://" + hostPortService.substring(0, slash) + "/mem:"
				+ hostPortService.substring(slash + 1) + ";MODE=Oracle";
		return new org.h2.Driver().connect(h2Url, info);
	}

	/**
	 * Only the @//host:port/service form is taken; Oracle's driver also accepts host:port:SID and
	 * TNS forms.
	 */
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
