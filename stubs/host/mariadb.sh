#!/bin/bash
# Stand-in for the site's MySQL server: starts MariaDB on 127.0.0.1:3306 if it is not answering,
# then loads stubs/host/sql/schema.sql and seed.sql into a fresh database `ingress` (user ingress,
# password ingress). Run as root.
set -e
trap 'tail -30 /tmp/mariadb.err 2>/dev/null' ERR
cd "$(dirname "$0")/sql"
# a server started without lower_case_table_names=1 (the app's SQL mixes alias case) is restarted
if mysqladmin ping >/dev/null 2>&1 && [ "$(mysql -N -e 'SELECT @@lower_case_table_names')" != 1 ]; then
    mysqladmin shutdown
    for i in $(seq 30); do mysqladmin ping >/dev/null 2>&1 || break; sleep 1; done
fi
if ! mysqladmin ping >/dev/null 2>&1; then
    [ -d /var/lib/mysql/mysql ] || mysql_install_db --user=mysql >/dev/null
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld && chown -R mysql:mysql /var/lib/mysql
    # a socket or pid file left by a server that did not stop cleanly keeps the new one from answering
    rm -f /run/mysqld/mysqld.sock /run/mysqld/mysqld.pid
    setsid mysqld --user=mysql --lower_case_table_names=1 --bind-address=127.0.0.1 --port=3306 \
        --socket=/run/mysqld/mysqld.sock --pid-file=/run/mysqld/mysqld.pid --log-error=/tmp/mariadb.err \
        </dev/null >/dev/null 2>&1 &
    for i in $(seq 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
    mysqladmin ping >/dev/null 2>&1
fi
mysql <<'SQL'
DROP DATABASE IF EXISTS ingress;
CREATE DATABASE ingress;
CREATE USER IF NOT EXISTS 'ingress'@'%' IDENTIFIED BY 'ingress';
CREATE USER IF NOT EXISTS 'ingress'@'localhost' IDENTIFIED BY 'ingress';
GRANT ALL PRIVILEGES ON ingress.* TO 'ingress'@'%', 'ingress'@'localhost';
SQL
mysql ingress < schema.sql
mysql ingress < seed.sql
