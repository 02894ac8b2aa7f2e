/*
 * Replaces one file inside an Identity Data Designer application zip stored in c_repos_ds_config,
 * chosen by the application name in the first argument. main checks the arguments with
 * isErrorInArguments, then fetches the stored zip through IddGetApp.getApplicationZipFile into a
 * temp directory. It unzips that zip into a second directory, copies the new file in with
 * copyFileToZipdir, zips the tree into a third directory and writes the result back with
 * updateApplicationZipFile. One connection serves both the read and the write, and each step
 * consumes the file the previous step produced, so the order cannot change.
 */
package com.valmeto.tools.automation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class imports a file into the existing Identity Data Designer Application stored in the database
 * under the name in 1st argument, overwriting the matching file in the application.
 * <p>
 * Usage: IddImportToExistingApp <SOApp> -BDDConfiguration <BDDConfig.xml>
 *            or
 *        IddImportToExistingApp <SOApp> -BDDBundle BDDBundle[_locale].properties
 *            or
 *        IddImportToExistingApp <SOApp> -MetadataBundle MetadataBundle[_locale].properties
 *            or
 *        IddImportToExistingApp <SOApp> -MessagesBundle MessagesBundle[_locale].properties
 *            or
 *        IddImportToExistingApp <SOApp> -ErrorCodeBundle ErrorCodeBundle[_locale].properties
 *            or
 *        IddImportToExistingApp <SOApp> -BDDHelp BDDHelp[_locale].zip
 *            or
 *        IddImportToExistingApp <SOApp> -CustomBDDHelp CustomBDDHelp[_locale].zip
 *            or
 *        IddImportToExistingApp <SOApp> -ApplicationLogo logo.gif|logo.jpg|logo.jpeg|logo.png
 *            or
 *        IddImportToExistingApp <SOApp> -UserExitsImplementation <UserExitsImplemenation.jar>
 *            or
 *        IddImportToExistingApp <SOApp> -DataImportTemplate <data-import-template-config.xml>
 * <p>
 * This code first does a get of the application from the database, then overwrites the configuration in it,
 *   and then it does an update of the zip
 */
public class IddImportToExistingApp {
    private static final Logger log = Logger.getLogger(IddImportToExistingApp.class);

    /**
     * Configuration type names. For the four bundle types and the two help types, the same string
     * is also the file-name stem that isErrorInArguments requires, e.g. BDDBundle for
     * BDDBundle_fr.properties.
     */
    public static final String BDDConfiguration = "BDDConfiguration";
    public static final String BDDBundle = "BDDBundle";
    public static final String MetadataBundle = "MetadataBundle";
    public static final String MessagesBundle = "MessagesBundle";
    public static final String ErrorCodeBundle = "ErrorCodeBundle";
    public static final String BDDHelp = "BDDHelp";
    public static final String CustomBDDHelp = "CustomBDDHelp";
    public static final String ApplicationLogo = "ApplicationLogo";
    public static final String UserExitsImplementation = "UserExitsImplementation";
    public static final String DataImportTemplate = "DataImportTemplate";

    public static final String typeStartCharacter = "-";

    /**
     * Option spellings accepted as the second argument, each being the type name with a leading
     * dash, e.g. "-BDDBundle". They are compared with equalsIgnoreCase, so "-bddbundle" matches as
     * well.
     */
    public static final String BDDConfigurationType = typeStartCharacter + BDDConfiguration;
    public static final String BDDBundleType = typeStartCharacter + BDDBundle;
    public static final String MetadataBundleType = typeStartCharacter + MetadataBundle;
    public static final String MessagesBundleType = typeStartCharacter + MessagesBundle;
    public static final String ErrorCodeBundleType = typeStartCharacter + ErrorCodeBundle;
    public static final String BDDHelpType = typeStartCharacter + BDDHelp;
    public static final String CustomBDDHelpType = typeStartCharacter + CustomBDDHelp;
    public static final String ApplicationLogoType = typeStartCharacter + ApplicationLogo;
    public static final String UserExitsImplementationType = typeStartCharacter + UserExitsImplementation;
    public static final String DataImportTemplateType = typeStartCharacter + DataImportTemplate;


    /**
     * Returns true when the arguments cannot be used, after logging the usage text; main then
     * exits with status 1. A third argument that names a nonexistent file is also handled here,
     * but by exiting the process directly instead of returning.
     */
    private static boolean isErrorInArguments(String[] args) {
        // First gate: there must be exactly three arguments, and the second must equal one of the
        // ten option strings, ignoring case. Anything else, including a missing or extra argument,
        // logs the full usage list.
        if(!(args.length == 3 &&
                (args[1].equalsIgnoreCase(BDDConfigurationType) || args[1].equalsIgnoreCase(BDDBundleType) || 
                 args[1].equalsIgnoreCase(MetadataBundleType) || args[1].equalsIgnoreCase(MessagesBundleType) ||
                 args[1].equalsIgnoreCase(ErrorCodeBundleType) || args[1].equalsIgnoreCase(BDDHelpType) ||
                 args[1].equalsIgnoreCase(CustomBDDHelpType) || args[1].equalsIgnoreCase(ApplicationLogoType) ||
                 args[1].equalsIgnoreCase(UserExitsImplementationType) || args[1].equalsIgnoreCase(DataImportTemplateType))
             )
          ) {
            log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -BDDConfiguration <BDDConfig.xml>");
            log.fatal("\t\t\tor");
            log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -BDDBundle BDDBundle[_locale].properties");
            log.fatal("\t\t\tor");
            log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -MetadataBundle MetadataBundle[_locale].properties");
            log.fatal("\t\t\tor");
            log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -MessagesBundle MessagesBundle[_locale].properties");
            log.fatal("\t\t\tor");
            log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -ErrorCodeBundle ErrorCodeBundle[_locale].properties");
            log.fatal("\t\t\tor");
            log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -BDDHelp BDDHelp[_locale].zip");
            log.fatal("\t\t\tor");
            log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -CustomBDDHelp CustomBDDHelp[_locale].zip");
            log.fatal("\t\t\tor");
            log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -ApplicationLogo logo.gif|logo.jpg|logo.jpeg|logo.png");
            log.fatal("\t\t\tor");
            log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -UserExitsImplementation <UserExitsImplemenation.jar>");
            log.fatal("\t\t\tor");
            log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -DataImportTemplate <data-import-template-config.xml>");
            return true;
        }
        else {
            String type = args[1];
            File file = new File(args[2]);
            // The existence check runs before the name checks, so a missing file is reported even
            // when its name would also be rejected.
            if(file == null || !file.exists()) {
                log.fatal("filename '" + args[2] + "' doesn't exist. " + 
                          "Provide 3rd argument as a file  which exists as per configuration type in 2nd argument.");
                System.exit(1);
            }

            // Only the last path element is checked, so the file may sit in any directory. Unlike
            // the option, the file name is matched case-sensitively, so bddbundle.properties is
            // rejected for -BDDBundle.
            String filename = file.getName();

            // At most one branch can apply, because each begins with a different type test. The
            // bundle and help types accept either the plain name or the stem plus an underscore
            // and the fixed extension. For -BDDBundle, BDDBundle_fr.properties passes, while
            // BDDBundleX.properties fails both tests. The xml and jar types check only the
            // extension.
            if(type.equalsIgnoreCase(BDDConfigurationType) && !filename.endsWith(".xml")) {
                log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -BDDConfiguration <BDDConfig.xml>");
                log.fatal("\tconfiguration file should be an xml file.");
                return true;
            }
            else if(type.equalsIgnoreCase(BDDBundleType) && 
                    !filename.equals("BDDBundle.properties") && 
                    (!filename.startsWith("BDDBundle_") || !filename.endsWith(".properties"))) {
                log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -BDDBundle BDDBundle[_locale].properties");
                log.fatal("\tfilename should be BDDBundle.properties or BDDBundle[_locale].properties where locale is two character locale.");
                return true;
            }
            else if(type.equalsIgnoreCase(MetadataBundleType) && 
                    !filename.equals("MetadataBundle.properties") &&
                    (!filename.startsWith("MetadataBundle_") || !filename.endsWith(".properties"))) {
                log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -MetadataBundle MetadataBundle[_locale].properties");
                log.fatal("\tfilename should be MetadataBundle.properties or MetadataBundle[_locale].properties where locale is two character locale.");
                return true;
            }
            else if(type.equalsIgnoreCase(MessagesBundleType) && 
                    !filename.equals("MessagesBundle.properties") &&
                    (!filename.startsWith("MessagesBundle_") || !filename.endsWith(".properties"))) {
                log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -MessagesBundle MessagesBundle[_locale].properties");
                log.fatal("\tfilename should be MessagesBundle.properties or MessagesBundle[_locale].properties where locale is two character locale.");
                return true;
            }
            else if(type.equalsIgnoreCase(ErrorCodeBundleType) && 
                    !filename.equals("ErrorCodeBundle.properties") &&
                    (!filename.startsWith("ErrorCodeBundle_") || !filename.endsWith(".properties"))) {
                log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -ErrorCodeBundle ErrorCodeBundle[_locale].properties");
                log.fatal("\tfilename should be ErrorCodeBundle.properties or ErrorCodeBundle[_locale].properties where locale is two character locale.");
                return true;
            } 
            else if(type.equalsIgnoreCase(BDDHelpType) && !filename.equals("BDDHelp.zip") &&
                   (!filename.startsWith("BDDHelp_") || !filename.endsWith(".zip"))) {
                log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -BDDHelp BDDHelp[_locale].zip");
                log.fatal("\tfilename should be BDDHelp.zip or BDDHelp[_locale].zip where locale is two character locale.");
                return true;
            } 
            else if(type.equalsIgnoreCase(CustomBDDHelpType) && 
                    !filename.equals("CustomBDDHelp.zip") &&
                    (!filename.startsWith("CustomBDDHelp_") || !filename.endsWith(".zip"))) {
                log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -CustomBDDHelp CustomBDDHelp[_locale].zip");
                log.fatal("\tfilename should be CustomBDDHelp.zip or CustomBDDHelp[_locale].zip where locale is two character locale.");
                return true;
            }
            else if(type.equalsIgnoreCase(ApplicationLogoType) && !filename.equals("logo.gif") &&
                    !filename.equals("logo.jpg") && !filename.equals("logo.jpeg") && !filename.equals("logo.png")) {
                // Reached when the logo name is none of the four exact lower-case names; logo.PNG
                // and mylogo.png are both rejected.
                log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -ApplicationLogo logo.gif|logo.jpg|logo.jpeg|logo.png");
                log.fatal("\tfilename should be one of these: logo.gif, logo.jpg, logo.jpeg, logo.png.");
                return true;
            } 
            else if(type.equalsIgnoreCase(UserExitsImplementationType) && !filename.endsWith(".jar")) {
                log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -UserExitsImplementation <UserExitsImplemenation.jar>");
                log.fatal("\tUser Exits Implementation should be a jar file.");
                return true;
            } 
            else if(type.equalsIgnoreCase(DataImportTemplateType) && !filename.endsWith(".xml")) {
                log.fatal("Usage: IddImportToExistingApp <IDD_application_name> -DataImportTemplate <data-import-template-config.xml>");
                log.fatal("\tdata import template file should be an xml file.");
                return true;
            }
        }
        // Reached once the three arguments pass the option test and the name test for their type.
        return false;
    }

    /*
     * Copy the source file into the unzipped application directory, using the
     * fixed file name expected for the given configuration type.
     *
     * @param type
     * @param source
     * @param unzipDirname
     * @exception IOException
     */
    private static void copyFileToZipdir(String type,
                                         String source,
                                         String unzipDirname) throws IOException {
        File sourceFile = new File(source);
        File destFile = null;

        // The target name inside the unpacked tree decides which entry is written. Two types are
        // renamed to fixed names, so /tmp/myConfig.xml given with -BDDConfiguration lands as
        // BDDConfig.xml. Every other type keeps the source file's own name, so
        // BDDBundle_de.properties is written under that name. The file always goes directly into
        // the top directory of the unpacked tree.
        if(type.equalsIgnoreCase(BDDConfigurationType)) {
            destFile = new File(unzipDirname + File.separator + "BDDConfig.xml");
        } else if(type.equalsIgnoreCase(DataImportTemplateType)) {
            destFile = new File(unzipDirname + File.separator + "data-import-template-config.xml"); 
        } else {
            destFile = new File(unzipDirname + File.separator + sourceFile.getName());
        } 

        AutomationUtil.copyFile(sourceFile, destFile);
    }

    /*
     * Store the given zip file as the Identity Data Designer application
     * in the database and update its dates.
     *
     * @param conn
     * @param configName
     * @param fileName
     * @exception SQLException
     * @exception IOException
     */
    public static void updateApplicationZipFile(Connection conn, String configName, String fileName)
             throws SQLException, IOException {
        PreparedStatement stmt = null;
        ResultSet rset = null;
        FileInputStream in = null;
        try {
            // One timestamp feeds both date columns, so last_update_date and blob_data_update_date
            // receive the same value.
            Date currentDate = new Date();
            java.sql.Date sqlDate = new java.sql.Date(currentDate.getTime());

            log.debug("current date - " + sqlDate.toString());
            log.debug("zip file to update in the database - " + fileName);

            // The whole blob_data value is replaced with the bytes of the new zip, and the row is
            // selected by config_name alone.
            String updateStatement = "update c_repos_ds_config set blob_data = ?, " +
                                     "last_update_date = ?, blob_data_update_date = ? where config_name = ?";
            DatabaseUtil.printStatement(updateStatement);
            stmt = conn.prepareStatement(updateStatement);

            File blob = new File(fileName);
            // The input stream is closed at the end. Its length is cast to int, so files
            // of 2 GB or more do not fit.
            in = new FileInputStream(blob);
            stmt.setBinaryStream(1, in, (int) blob.length());
            stmt.setDate(2, sqlDate);
            stmt.setDate(3, sqlDate);
            // If no row has this config_name, executeUpdate changes zero rows and no error
            // follows. From main, this point is reached only after the read has found the row.
            stmt.setString(4, configName);
            stmt.executeUpdate();
            // Commits the transaction on the shared connection, so any other pending work on that
            // connection is committed together with this update.
            conn.commit();
        } finally {
            DatabaseUtil.closeResultSet(rset);
            DatabaseUtil.closeStatement(stmt);
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * The main method.
     *
     * @param args
     */
    public static void main(String[] args) {
        // isErrorInArguments either returns or exits, so past this point args holds exactly three
        // checked values.
        if(isErrorInArguments(args)) {
            System.exit(1);
        }
        String configName = args[0];
        String type = args[1];
        String fileNameToUpdate = args[2];

        // Each temp directory is recorded as it is created, so the cleanup loop can delete all of
        // them.
        List<String> tempDirnames = new ArrayList<String>();

        Properties prop = AutomationUtil.getProperties();

        String tempDirname = AutomationUtil.getTempDirname(prop);
        tempDirnames.add(tempDirname);
        String configZipFilename = tempDirname + "/MdmIddApp.zip";

        Connection conn = null;
        try {
            // get connection to the database
            conn = DatabaseUtil.getConnection(prop);

            // getApplicationZipFile ends the process with status 1 if no row matches configName;
            // then nothing later runs and no temp directory is deleted.
            IddGetApp.getApplicationZipFile(conn, configName, configZipFilename);

            String unzipDirname = AutomationUtil.getTempDirname(prop);
            tempDirnames.add(unzipDirname);
            // The whole stored application is unpacked so one file can be swapped; all other
            // entries are repacked from here as they were extracted.
            AutomationUtil.unzip(configZipFilename, unzipDirname);

            // The copy must happen before zipping, because the rebuilt zip holds only what
            // unzipDirname contains at that moment.
            copyFileToZipdir(type, fileNameToUpdate, unzipDirname);

            String zipDirname = AutomationUtil.getTempDirname(prop);
            tempDirnames.add(zipDirname);
            String finalZipFilename = zipDirname + "/MdmIddApp_final.zip";

            // Zips the complete unpacked tree, including the copied file, into the zip that
            // replaces the stored blob.
            AutomationUtil.zipIt(unzipDirname, finalZipFilename);

            // The same connection that read the zip writes it back.
            updateApplicationZipFile(conn, configName, finalZipFilename);

            // Cleanup runs only after the update succeeds. On an exception the catch blocks exit
            // first, and the directories stay in place.
            String removeDirectory = 
                prop.getProperty("MDM.delete_temp_directory");
            // Deletion is skipped only when the property is NO in any letter case, with
            // surrounding spaces ignored. An absent property, or any other value, leads to
            // deletion.
            if (removeDirectory == null ||
                !removeDirectory.trim().toUpperCase().equalsIgnoreCase("NO")) {
                for( String dirname : tempDirnames ) {
                      AutomationUtil.delete(new File(dirname));
                }
            }

           
            log.info("SUCCESSFUL: Idd import to existing application operation was successful. " +
                     "Check above logs for warnings in this operation.");
        } catch (SQLException se) {
            se.printStackTrace();
            log.error(se);
            log.error("FAILED: Idd import to existing application failed.");
            // SQL and IO failures exit with status 1.
            System.exit(1);
        } catch (IOException ie) {
            ie.printStackTrace();
            log.error(ie);
            log.error("FAILED: Idd import to existing application failed.");
            System.exit(1);
        }
        finally {
            DatabaseUtil.closeConnection(conn);
        }
    }

}
