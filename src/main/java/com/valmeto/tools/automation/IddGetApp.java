package com.valmeto.tools.automation;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class gets an Identity Data Designer Application from the database and puts on a local path.
 * We add or remove metadata or BDD configuration from the application that is already in MDM database.
 *
 */
public class IddGetApp {
    private static final Logger log = Logger.getLogger(IddGetApp.class);


    /*
     * Get the Identity Data Designer application from the database and write it
     * to the given file in the file system. Exits if the application is not found.
     *
     * @param conn
     * @param configName
     * @param fileName
     * @exception SQLException
     * @exception IOException
     */
    public static void getApplicationZipFile(Connection conn, String configName, String fileName) 
             throws SQLException, IOException {
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            String query = "select blob_data from c_repos_ds_config where config_name = ?";
            DatabaseUtil.printStatement(query);
            stmt = conn.prepareStatement(query);
            stmt.setString(1, configName);
            stmt.execute();
            rset = stmt.getResultSet ();
            // Only the first matching row is used; config_name is treated as identifying one
            // application.
            if(rset.next()) {
                Blob blob = rset.getBlob("BLOB_DATA");
                // The whole blob is read into memory at once; the int cast limits this to
                // applications under 2 GB, and getBytes positions start at 1, not 0.
                byte[] bytes = blob.getBytes(1L, (int)blob.length());

                // An existing file at this path is overwritten. The stream is closed even if write
                // throws.
                try (FileOutputStream fos = new FileOutputStream(fileName)) {
                    fos.write(bytes);
                }
            }
            else {
                log.error("Idd Application configuration name '" + configName + "' not found. " +
                          "Provide the correct IDD application configuration name and try again.");
                // A missing configuration ends the JVM here, so callers such as
                // IddImportToExistingApp never get to their own catch or finally blocks.
                System.exit(1);
            }

        } finally {
            DatabaseUtil.closeResultSet(rset);
            DatabaseUtil.closeStatement(stmt);
        }
   }

    /**
     * The main method.
     *
     * @param args
     */
    public static void main(String[] args) {

        // The zip suffix check is case-sensitive, so "app.ZIP" is rejected.
        if(args.length != 2 || !args[1].endsWith(".zip")) {
            log.fatal("IddGetApp <IDD_application_name> <file_name.zip>");
            log.fatal("\t2nd argument should be a zip file.");
            System.exit(1);
        }
        String configName = args[0];
        String fileName = args[1];

        Properties prop = AutomationUtil.getProperties();
        Connection conn = null;
        try {
            // get connection to the database
            conn = DatabaseUtil.getConnection(prop);

            getApplicationZipFile(conn, configName, fileName);

            log.info("SUCCESSFUL: Idd get application zip file operation was successful. " +
                     "Check above logs for warnings in this operation.");
        } catch (SQLException se) {
            // Failures exit with status 1, like the not-found case.
            se.printStackTrace();
            log.error(se);
            log.error("FAILED: Idd get application zip file failed.");
            System.exit(1);
        } catch (IOException ie) {
            ie.printStackTrace();
            log.error(ie);
            log.error("FAILED: Idd get application zip file failed.");
            System.exit(1);
        }
        finally {
            DatabaseUtil.closeConnection(conn);
        }
    }

}
