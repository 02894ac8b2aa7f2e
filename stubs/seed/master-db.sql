-- Seed of the stand-in master database (H2 in Oracle mode), run by standin.StandInServers.
-- The IDD application CustomerApp is the zip stubs/seed/CustomerApp.zip.
CREATE TABLE c_repos_ds_config (
    config_name VARCHAR2(100) PRIMARY KEY,
    blob_data BLOB,
    last_update_date DATE,
    blob_data_update_date DATE
);
INSERT INTO c_repos_ds_config VALUES ('CustomerApp', FILE_READ('stubs/seed/CustomerApp.zip'), CURRENT_DATE, CURRENT_DATE);

CREATE TABLE c_repos_db_version (release_name VARCHAR2(50));
INSERT INTO c_repos_db_version VALUES ('10.4.0');

CREATE TABLE C_REPOS_SEQUENCE (machine_id VARCHAR2(20), key_count NUMBER(19));
INSERT INTO C_REPOS_SEQUENCE VALUES ('SVR1.', 1);

-- the key procedures are methods of the stand-in
CREATE SCHEMA cmxlb;
CREATE ALIAS cmxlb.generate_key FOR 'standin.StandInServers.generateKey';
CREATE ALIAS generate_key FOR 'standin.StandInServers.generateSystemKey';
