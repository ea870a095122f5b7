#!/usr/bin/env bash
# STAND-IN for the Oracle database (and Oracle AQ) of the WMS: it runs its own MariaDB server in Oracle mode
# on 127.0.0.1:3307 with its data under /tmp, creates the database AMMUSER, loads the schema from
# src/main/resources/schema.sql and then the JMS_Q package of jms_q.sql. Run twice, it reuses the running
# server and loads the schema afresh.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
data=/tmp/wms-oracle-db
sock=$data.sock
PATH=$PATH:/usr/sbin

if ! command -v mariadbd >/dev/null; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi

client() { mariadb --no-defaults --socket="$sock" -uroot "$@"; }

if ! client -e 'select 1' >/dev/null 2>&1; then
	if [ ! -d "$data/mysql" ]; then
		mariadb-install-db --no-defaults --datadir="$data" --user=root --auth-root-authentication-method=socket >/dev/null
	fi
	nohup mariadbd --no-defaults --datadir="$data" --socket="$sock" --pid-file="$data.pid" --user=root \
		--bind-address=127.0.0.1 --port=3307 --sql-mode=ORACLE --lower-case-table-names=1 >"$data.log" 2>&1 &
	for _ in $(seq 1 60); do
		client -e 'select 1' >/dev/null 2>&1 && break
		sleep 1
	done
fi

client <<'SQL'
DROP DATABASE IF EXISTS AMMUSER;
CREATE DATABASE AMMUSER;
CREATE USER IF NOT EXISTS 'AMMUSER'@'127.0.0.1' IDENTIFIED BY 'ammuser';
CREATE USER IF NOT EXISTS 'AMMUSER'@'localhost' IDENTIFIED BY 'ammuser';
GRANT ALL ON AMMUSER.* TO 'AMMUSER'@'127.0.0.1';
GRANT ALL ON AMMUSER.* TO 'AMMUSER'@'localhost';
SQL
client AMMUSER < "$root/src/main/resources/schema.sql"
client AMMUSER < "$here/jms_q.sql"
echo "Oracle stand-in ready on 127.0.0.1:3307 (database AMMUSER)"
