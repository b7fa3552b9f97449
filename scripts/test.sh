#!/usr/bin/env bash
# Builds the program and runs its tests against a throwaway PostgreSQL server on localhost:5432,
# with role toro/toro and database toro_test (the program's defaults). The server is stopped on exit.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
    apt-get update && apt-get install -y postgresql
    service postgresql stop || true  # the package's own cluster would hold port 5432
fi
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)

# PostgreSQL refuses to run as root: then it runs as the postgres OS user.
as_owner() {
    if [ "$(id -u)" = 0 ]; then (cd / && runuser -u postgres -- "$@"); else "$@"; fi
}

data=$(mktemp -d)
[ "$(id -u)" = 0 ] && chown postgres "$data"
trap 'as_owner "$bin/pg_ctl" -D "$data/db" -m fast stop >/dev/null 2>&1 || true; rm -rf "$data"' EXIT

as_owner "$bin/initdb" -D "$data/db" -U postgres --auth-local=trust --auth-host=scram-sha-256 >/dev/null
as_owner "$bin/pg_ctl" -D "$data/db" -l "$data/log" -w \
    -o "-c listen_addresses=localhost -c port=5432 -c unix_socket_directories=$data" start
as_owner "$bin/psql" -h "$data" -U postgres -q -v ON_ERROR_STOP=1 \
    -c "CREATE ROLE toro LOGIN PASSWORD 'toro'" -c "CREATE DATABASE toro_test OWNER toro"

mvn -B package
