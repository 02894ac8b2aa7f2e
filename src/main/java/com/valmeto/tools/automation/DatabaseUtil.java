/*
 * Static JDBC helpers for the automation tools. They open a connection to the master database
 * chosen by a type property and generate row ids either through stored procedures or through the
 * C_REPOS_SEQUENCE table. They also read the database release and close JDBC resources, logging
 * failures instead of throwing. getConnection picks one of three private builders by the trimmed,
 * case-insensitive type. Each builder loads its driver class by name and exits the JVM if that
 * class is missing. Callers own the returned Connection and can release it with closeConnection.
 */
package com.valmeto.tools.automation;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/*
 * This is not a full-blown JDBC utility. It currently contain few static methods
 * for making JDBC connection to cmx_system and generating new rowid for pkey.
 */

@SuppressWarnings("unused")
public class DatabaseUtil {
    private static final Logger log = Logger.getLogger(DatabaseUtil.class);
    /**
     * These public, mutable driver class names are loaded with Class.forName just before
     * DriverManager is asked for a connection.
     */
    public static String JDBC_ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";
    public static String JDBC_DB2_DRIVER = "com.ibm.db2.jcc.DB2Driver";
    public static String JDBC_SQLSERVER_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerXADataSource";

    //method to debug prepareStatement
    public static void printStatement(String query){
    	log.debug("Running Query - " + query);
    }
    /**
     * Right-pads with spaces by delegating to the three-argument form.
     */
    public static String pad(String stringToPad, int minLength) {
          return pad(stringToPad, minLength, ' ');
    }

    /**
     * Appends padWith until the string reaches minLength. Strings already at or past minLength
     * come back unchanged, never truncated. For example, pad("7", 4, '0') gives "7000", not
     * "0007". A null stringToPad throws NullPointerException.
     */
    public static String pad(String stringToPad, int minLength, char padWith) {
         int stringLength = stringToPad.length();
         if (stringLength >= minLength) {
              return stringToPad;
         }
         int numOfSpacesToAdd = minLength - stringLength;
         StringBuffer stringToPadCopy = new StringBuffer(stringToPad);
         for (int i=0; i < numOfSpacesToAdd; i++) {
              stringToPadCopy.append(padWith);
         }
         return stringToPadCopy.toString();
    }

    /**
     * Calls the generate_key procedure in the cmxlb package with type and n, each right-padded to
     * 14 characters. Parameter 1 is both input and output: the procedure returns the new key in
     * it, and that value is read back and trimmed. The statement is closed in finally, and a close
     * failure is only logged so it cannot replace the result or an earlier exception.
     */
    public static String generateNewRowId(Connection con, int type, int n)
    throws SQLException
{
    	CallableStatement kstmt = con.prepareCall("{call cmxlb.generate_key( ?, ? )}");
    	try {
    	    // Call the stored procedure to create the rowid
				kstmt.setString(1, pad( String.valueOf(type), 14));
				kstmt.setString(2, pad( String.valueOf(n), 14));
				// Registering an out parameter on the already-set index 1 makes it an IN OUT
				// parameter.
				kstmt.registerOutParameter(1, Types.VARCHAR);

				kstmt.executeUpdate();

				String id = kstmt.getString(1).trim();
				return id;
    	}finally {
    	     try{kstmt.close();}catch(SQLException e){log.warn("Unable to close callable statement when generating key"+e);}
    	     }
    }

		/**
		 * Same pattern as generateNewRowId, but it calls an unqualified generate_key whose single
		 * IN OUT parameter carries the padded type in and the new key out.
		 */
		public static String generateNewRowIdForSystem(Connection con, int type, int n)
		throws SQLException
{
			CallableStatement kstmt = con.prepareCall("{call generate_key( ? )}");
			try {
					// Call the stored procedure to create the rowid
			kstmt.setString(1, pad( String.valueOf(type), 14));
					kstmt.registerOutParameter(1, Types.VARCHAR);

					kstmt.executeUpdate();

					String id = kstmt.getString(1).trim();
					return id;
		 }finally {
		   try{kstmt.close();}catch(SQLException e){log.warn("Unable to close callable statement when generating key"+e);}
		   }
  }

    private static Connection getOracleConnection( String serverName, String portNumber, String service, String username, String password )
    throws SQLException
    {
            try {
            	log.debug("Getting Oracle database connection...");
                // Service-name URL form. For example, server db1, port 1521 and service svc give
                // jdbc:oracle:thin:@//db1:1521/svc.
                String url = "jdbc:oracle:thin:@//"+serverName + ":" + portNumber + "/" + service;
                Class.forName(JDBC_ORACLE_DRIVER);
                Connection connection = DriverManager.getConnection(url, username, password);
				log.debug("connection is successful.");
                return connection;
            } catch (ClassNotFoundException e) {
            	e.printStackTrace();
            	log.error("FAILED: " + e);
            	// System.exit does not return, so the null return after the catch is not reached
            	// when the driver class is missing.
            	System.exit(1);
            }
			return null;
    }

    private static Connection getDB2Connection( String serverName, String portNumber, String dbname, String username, String password )
    throws SQLException
    {
            try {
            	log.debug("Getting DB2 database connection...");
                String url = "jdbc:db2://"+serverName + ":" + portNumber + "/" + dbname;
                Class.forName(JDBC_DB2_DRIVER);
                Connection connection = DriverManager.getConnection(url, username, password);
				log.debug("connection is successful.");
                return connection;
            } catch (ClassNotFoundException e) {
            	e.printStackTrace();
            	log.error("FAILED: " + e);
            	System.exit(1);
            }
			return null;
    }

    private static Connection getSqlServerConnection( String serverName, String portNumber, String dbname, String username, String password )
    throws SQLException
    {
            try {
            	log.debug("Getting SqlServer database connection...");
                // Here the database name goes in a ;databaseName= property, unlike the path
                // segment used by the other two builders.
                String url = "jdbc:sqlserver://"+serverName + ":" + portNumber + ";databaseName=" + dbname;
                Class.forName(JDBC_SQLSERVER_DRIVER);
                Connection connection = DriverManager.getConnection(url, username, password);
				log.debug("connection is successful.");
                return connection;
            } catch (ClassNotFoundException e) {
            	e.printStackTrace();
            	log.error("FAILED: " + e);
            	System.exit(1);
            }
			return null;
    }

    /**
     * A missing type property, or the value oracle in any case, takes the else branch. The value
     * db2 selects the DB2 builder, and sqlserver or mssql selects the SQL Server builder. Any
     * other value skips both inner branches and reaches the error log and a null return, so
     * callers must check for null. Every connection key is trimmed directly, so a missing server,
     * port, name, user or password key throws NullPointerException.
     */
    public static Connection getConnection(Properties prop)
    throws SQLException
{
		String databaseType = prop.getProperty("MDM.master_database.type");
    	if(databaseType!=null && !databaseType.trim().equalsIgnoreCase("oracle")){
    		if(databaseType.trim().equalsIgnoreCase("db2")){
    			String serverName = prop.getProperty("MDM.master_database.server").trim();
    			String portNumber = prop.getProperty("MDM.master_database.portnumber").trim();
    			String dbname = prop.getProperty("MDM.master_database.dbname").trim();
    			String username = prop.getProperty("MDM.master_database.username").trim();
    			String password = prop.getProperty("MDM.master_database.password").trim();
    			return getDB2Connection(serverName, portNumber, dbname, username, password);
    		}
    		if(databaseType.trim().equalsIgnoreCase("sqlserver") || databaseType.trim().equalsIgnoreCase("mssql")){
    			String serverName = prop.getProperty("MDM.master_database.server").trim();
    			String portNumber = prop.getProperty("MDM.master_database.portnumber").trim();
    			String dbname = prop.getProperty("MDM.master_database.dbname").trim();
    			String username = prop.getProperty("MDM.master_database.username").trim();
    			String password = prop.getProperty("MDM.master_database.password").trim();
    			return getSqlServerConnection(serverName, portNumber, dbname, username, password);
    		}
    	} else {
			String serverName = prop.getProperty("MDM.master_database.server").trim();
			String portNumber = prop.getProperty("MDM.master_database.portnumber").trim();
			// This branch reads a servicename key where the other two read dbname.
			String service = prop.getProperty("MDM.master_database.servicename").trim();
			String username = prop.getProperty("MDM.master_database.username").trim();
			String password = prop.getProperty("MDM.master_database.password").trim();
			return getOracleConnection(serverName, portNumber, service, username, password);
    	}
    	log.error("Database connection is null");
    	return null;
}

	/**
	 * Returns release_name from the first row of c_repos_db_version, or null if the table has no
	 * rows. The result set and then the statement are closed in finally, even when the query
	 * fails.
	 */
	public static String getMdmDbRelease(Connection conn) throws SQLException {
		PreparedStatement stmt  = null;
		ResultSet rset = null;
		try{
		String selectStatement = "select release_name from c_repos_db_version";
		printStatement(selectStatement);
		stmt = conn.prepareStatement(selectStatement);
				stmt.execute();
				rset = stmt.getResultSet();
				if(!rset.next()) {
					return null;
				}
				String releaseName = rset.getString(1);
				log.debug("MDM database release name is '" + releaseName + "'.");
				return releaseName;
		}finally{
			closeResultSet(rset);
			closeStatement(stmt);
		}
	}
	/**
	 * Any release string not starting with 9.5 counts as later. For example, 10.2 returns true and
	 * 9.5.1 returns false.
	 */
	public static boolean isMdmDatabase96Plus(Connection conn) throws SQLException{
		if (getMdmDbRelease(conn).startsWith("9.5")){
			return false;
		}
		return true;
	}
	/**
	 * The close helpers accept null and log every exception instead of throwing, so they can run
	 * in finally blocks without masking an earlier error.
	 */
	public static void closeConnection(Connection conn){
		try{
				if(conn!=null)
		        conn.close();
    }catch(Exception e){
          e.printStackTrace();
          log.error("FAILED: Error in closing Connection... "+e);
	}
	}
	public static void closeStatement(Statement stmt){
    try{
		if(stmt!=null)
        stmt.close();
    }catch(Exception e){
          e.printStackTrace();
          log.error("FAILED: Error in closing Statement... "+e);
    }
	}
	/**
	 * Java picks this overload for PreparedStatement arguments. It differs from the Statement
	 * version only in its log text.
	 */
	public static void closeStatement(PreparedStatement stmt){
		try{
				if(stmt!=null)
		        stmt.close();
		}catch(Exception e){
		      e.printStackTrace();
		      log.error("FAILED: Error in closing PreparedStatement... "+e);
		}
  	}
	public static void closeResultSet(ResultSet rset){
	    try{
			if(rset!=null)
	        rset.close();
	    }catch(Exception e){
	          e.printStackTrace();
	          log.error("FAILED: Error in closing ResultSet... "+e);
	    }
		}
	/**
	 * Runs one parameterless SQL string and closes the statement whether or not it succeeds. An
	 * SQLException from execute still propagates to the caller.
	 */
	public static void statementExecute(Connection connection, String sql) throws SQLException {
		printStatement(sql);
		PreparedStatement stmt = connection.prepareStatement(sql);
		  try{
	        stmt.execute();
	    }
	    finally{
					closeStatement(stmt);
		  }
	}
    /**
     * Incrementing before reading reserves a number: the incremented KEY_COUNT minus one is the
     * value handed out.
     */
    private static final String masterUpdateSql = "UPDATE C_REPOS_SEQUENCE SET KEY_COUNT=KEY_COUNT+1";

    /**
     * Increments KEY_COUNT, reads machine_id and the new count from the first row, and returns
     * machine_id followed by base36(count - 1). For example, machine_id A with KEY_COUNT 36 before
     * the call becomes 37, and base36(36) is "10", so the result is "A10". The commit applies to
     * the caller's connection and ends whatever transaction it had open. Failures are rethrown as
     * RuntimeException, and an empty table returns null.
     */
    public static String getNextRowidFromMaster(Connection conn){
        Statement updateStatement = null;
        PreparedStatement stmt  = null;
        ResultSet rset = null;
        String retVal = null;
        try{
        updateStatement = conn.createStatement();
        printStatement(masterUpdateSql);
        updateStatement.executeUpdate(masterUpdateSql);
        String selectStatement = "select machine_id, key_count from C_REPOS_SEQUENCE";
        printStatement(selectStatement);
        stmt = conn.prepareStatement(selectStatement);
		stmt.execute();
		rset = stmt.getResultSet();
		if(rset.next()){
			String machineId = rset.getString(1);
			Long keyCount = rset.getLong(2);
			retVal = machineId + base36(keyCount -1);
		}
		conn.commit();
        }
        catch(Exception e){
            throw new RuntimeException("Error while generating next sequence value for master", e);
        }
		finally{
			closeResultSet(rset);
			closeStatement(stmt);
			closeStatement(updateStatement);
		}
		return retVal;
    }

    /**
     * The index in this table equals the digit's value.
     */
    final static char[] BASE36 = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N','O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

    /**
     * Collects digits least significant first, then reverses them, so values 0 to 35 give one
     * character. For example, 1295 % 36 is 35, which appends Z and leaves n = 35. The loop then
     * stops and the final Z is appended, giving "ZZ".
     */
    private static String base36(long n) {
        StringBuilder buf = new StringBuilder();
        if ( n > 35 ) {
           while(n > 35) {
              int i = (int)(n % 36);
              char ch = BASE36[i];
              buf.append(ch);
              n /= 36;
           }
        }
        buf.append(BASE36[(int)n]);
        return StringUtils.reverse(buf.toString());
     }
}
