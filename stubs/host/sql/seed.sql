-- Stand-in seed data for the site's database: sign in as admin / admin123.

INSERT INTO system_user_roles (id, doorgroup) VALUES (1, '0');
INSERT INTO system_user (id, username, password, rolesid) VALUES (1, 'admin', 'admin123', 1);
-- MainActivity parses DATE_FORMAT(..., '%Y-%m-%d %T') with DateFormat + ' HH:mm:ss' (TimeFormat 24).
INSERT INTO systemsettings VALUES ('DateFormat', 'yyyy-MM-dd'), ('TimeFormat', '24');

INSERT INTO door_group (id, gname) VALUES (1, 'Main Building'), (2, 'Car Park');
-- doortype 1: a controller's door, whose state is controllerstate (1 closed, 2 open, 3 timeout, 4 alarm).
INSERT INTO door (iddoor, name, description, doorgroup, controllerstate, doortype) VALUES
    (1, 'Front Door', 'Main entrance', 1, 1, 0),
    (2, 'Back Door', 'Staff entrance', 1, 1, 0),
    (3, 'Car Park Gate', 'Barrier', 2, 1, 1);
INSERT INTO device (iddevice, devicename, serialno) VALUES (1, 'Front Reader', 1001), (2, 'Back Reader', 1002), (3, 'Gate Controller', 1003);
INSERT INTO devicestatus (iddevice, enabledflag, statusflag) VALUES (1, 1, 1), (2, 1, 2), (3, 1, 1);
INSERT INTO door_device (id, iddoor, iddevice, devicetype, controllerdoorno) VALUES (1, 1, 1, 1, 0), (2, 2, 2, 1, 0), (3, 3, 3, 2, 1);
INSERT INTO door_accesscontrol (iddoor, entrydevice) VALUES (1, 1), (2, 2), (3, -1);
INSERT INTO door_deviceslave (id, iddoor) VALUES (1, 3);

INSERT INTO `user` (userid, username) VALUES (1, 'Alice Tan'), (2, 'Ben Lee');
INSERT INTO user_info (userid, username) VALUES (1, 'Alice Tan'), (2, 'Ben Lee');

INSERT INTO event_type (eventtype, description, priority) VALUES (0, 'Access granted', 1), (1, 'Access denied', 2), (8, 'Remote open', 3);
INSERT INTO device_transaction_log (checktime, serialno, userid, cardnum, eventtype, verifycode) VALUES
    (NOW() - INTERVAL 12 MINUTE, 1001, 1, '00010001', 0, 1),
    (NOW() - INTERVAL 11 MINUTE, 1002, 2, '00010002', 0, 1),
    (NOW() - INTERVAL 10 MINUTE, 1001, 2, '00010002', 1, 1),
    (NOW() - INTERVAL 9 MINUTE, 1002, 1, '00010001', 0, 101),
    (NOW() - INTERVAL 8 MINUTE, 1001, 1, '00010001', 0, 1),
    (NOW() - INTERVAL 7 MINUTE, 1002, 2, '00010002', 1, 1),
    (NOW() - INTERVAL 6 MINUTE, 1001, 2, '00010002', 0, 1),
    (NOW() - INTERVAL 5 MINUTE, 1002, 1, '00010001', 0, 101),
    (NOW() - INTERVAL 4 MINUTE, 1001, 1, '00010001', 1, 1),
    (NOW() - INTERVAL 3 MINUTE, 1002, 2, '00010002', 0, 1),
    (NOW() - INTERVAL 2 MINUTE, 1001, 2, '00010002', 0, 1),
    (NOW() - INTERVAL 1 MINUTE, 1002, 1, '00010001', 0, 101);
INSERT INTO controller_eventlog (bit0, bit1, bit2, bit3, bit4, bit5, bit6, serialno) VALUES (NOW() - INTERVAL 30 MINUTE, 2, '00010002', 1, 0, 0, 0, 1003);

INSERT INTO camera (name, cameratype, camid, videourl, snapshoturl, cameralogin, camerapassword) VALUES
    ('Lobby Camera', 1, 'CAM01', 'http://127.0.0.1:8081/video.mjpg', 'http://127.0.0.1:8081/snapshot.jpg', 'admin', 'admin');
