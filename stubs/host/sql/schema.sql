-- Stand-in schema for the site's database (MySQL; played by MariaDB with lower_case_table_names=1):
-- the tables and columns that the app's SQL names, and those that the server stand-in reads.

-- Sign-in users with the device registered for their notifications (regid, -491/-492), and their roles
-- (doorgroup: comma separated door_group ids, '0' for all doors).
CREATE TABLE system_user (id INT AUTO_INCREMENT PRIMARY KEY, username VARCHAR(50), password VARCHAR(50), rolesid INT,
    regid VARCHAR(255) NOT NULL DEFAULT '');
CREATE TABLE system_user_roles (id INT AUTO_INCREMENT PRIMARY KEY, doorgroup VARCHAR(100));
-- One row per sign-in (-450), closed by the logout (-451).
CREATE TABLE system_loginlog (id INT AUTO_INCREMENT PRIMARY KEY, userid INT, regid VARCHAR(255), logintime DATETIME, logouttime DATETIME);
CREATE TABLE systemsettings (settingname VARCHAR(50) PRIMARY KEY, settingvalue VARCHAR(50));

CREATE TABLE device (iddevice INT AUTO_INCREMENT PRIMARY KEY, devicename VARCHAR(50), serialno INT);
CREATE TABLE devicestatus (iddevice INT PRIMARY KEY, enabledflag INT, statusflag INT);
CREATE TABLE door_group (id INT AUTO_INCREMENT PRIMARY KEY, gname VARCHAR(50));
CREATE TABLE door (iddoor INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), description VARCHAR(100), doorgroup INT, controllerstate INT, doortype INT);
-- Five columns: MainActivity reads "a.iddoor, a.name, b.*" as seven fields.
CREATE TABLE door_device (id INT AUTO_INCREMENT PRIMARY KEY, iddoor INT, iddevice INT, devicetype INT, controllerdoorno INT);
CREATE TABLE door_accesscontrol (iddoor INT PRIMARY KEY, entrydevice INT);
CREATE TABLE door_deviceslave (id INT AUTO_INCREMENT PRIMARY KEY, iddoor INT);

CREATE TABLE `user` (userid INT PRIMARY KEY, username VARCHAR(50));
CREATE TABLE user_info (userid INT PRIMARY KEY, username VARCHAR(50));

-- Event logs: bit0 time, bit1 user, bit2 card, bit3 door number, bit4 event type.
CREATE TABLE controller_eventlog (id INT AUTO_INCREMENT PRIMARY KEY, bit0 DATETIME, bit1 INT, bit2 VARCHAR(20), bit3 INT, bit4 INT, bit5 INT, bit6 INT, serialno INT);
CREATE TABLE device_transaction_log (id INT AUTO_INCREMENT PRIMARY KEY, checktime DATETIME, serialno INT, userid INT, cardnum VARCHAR(20), eventtype INT, verifycode INT);
-- Event names and priorities (1 to 5) for the server's event log pages.
CREATE TABLE event_type (eventtype INT PRIMARY KEY, description VARCHAR(50), priority INT);
CREATE TABLE door_eventlog_remote (id INT AUTO_INCREMENT PRIMARY KEY, eventtype INT, eventtime DATETIME, iddoor INT, userid INT);

-- Commands for the controllers (open door, enrol); the server sets status and iderrorlog to 0 when done.
CREATE TABLE clientcommand (id INT AUTO_INCREMENT PRIMARY KEY, idclient INT, command VARCHAR(50), cmdContent VARCHAR(255), iddevice INT, requesttime DATETIME, status INT, iderrorlog INT NOT NULL DEFAULT -1);

CREATE TABLE camera (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50), cameratype INT, camid VARCHAR(50), videourl VARCHAR(255), snapshoturl VARCHAR(255), cameralogin VARCHAR(50), camerapassword VARCHAR(50));
