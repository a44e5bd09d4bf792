#!/usr/bin/env bash
# Starts the local servers that runs and tests use in place of the app's hosted ones, from a clean
# machine: PostgreSQL 15 (Debian's, own cluster, 127.0.0.1:5433) with the real parse-server on it
# (parse-server/, 127.0.0.1:1337/parse), the real s3rver for S3 (s3/, 127.0.0.1:4568) and the
# stand-in JSON:API backend (backend/, 127.0.0.1:443). Installs PostgreSQL (apt-get) and the node
# packages (npm ci) when missing, waits until each server answers, records PIDs in RUN_DIR.
# Usage: stubs/start.sh [--fresh]   (--fresh stops everything and wipes RUN_DIR first)
# Env: RUN_DIR (/tmp/sybevex-local), PARSE_APP_ID (sybevex), PARSE_CLIENT_KEY (sybevex-client-key),
#      PARSE_MASTER_KEY (sybevex-master-key). Running it again with everything up changes nothing.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
export RUN_DIR=${RUN_DIR:-/tmp/sybevex-local}   # postgres must reach it: not under /root
export PARSE_APP_ID=${PARSE_APP_ID:-sybevex}
export PARSE_CLIENT_KEY=${PARSE_CLIENT_KEY:-sybevex-client-key}
export PARSE_MASTER_KEY=${PARSE_MASTER_KEY:-sybevex-master-key}
PGPORT=5433
PGBIN=/usr/lib/postgresql/15/bin
PGDATA="$RUN_DIR/pg"

if [ "${1:-}" = "--fresh" ]; then "$HERE/stop.sh"; rm -rf "$RUN_DIR"; fi
mkdir -p "$RUN_DIR"; chmod 755 "$RUN_DIR"

# What the servers need: node (the machine's; parse-server 9 wants node >= 20.19), PostgreSQL 15
command -v node >/dev/null || { echo "start.sh: node (>= 20.19) is needed"; exit 1; }
if [ ! -x "$PGBIN/postgres" ] || ! command -v psql >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends postgresql-15 postgresql-client-15 >/dev/null
fi
for dir in parse-server s3; do
  if [ ! -f "$HERE/$dir/node_modules/.package-lock.json" ] || [ "$HERE/$dir/package-lock.json" -nt "$HERE/$dir/node_modules/.package-lock.json" ]; then
    (cd "$HERE/$dir" && npm ci --no-audit --no-fund --loglevel=error)
  fi
done

# A recorded PID counts only while it is still that server (a PID left from before a reboot may be reused)
script() { case $1 in parse) echo parse-server/server.js;; s3) echo s3rver.js;; backend) echo backend/server.js;; esac; }
running() { [ -s "$RUN_DIR/$1.pid" ] && grep -qa "$(script "$1")" "/proc/$(cat "$RUN_DIR/$1.pid")/cmdline" 2>/dev/null; }
# A port held by a process this script did not start: say who has it and stop.
port_free() {
  if ss -Hltn "sport = :$1" | grep -q .; then
    echo "start.sh: port $1 is taken by another process:"; ss -Hltnp "sport = :$1"; exit 1
  fi
}
# start NAME PORT COMMAND...: in the background, cwd RUN_DIR, log RUN_DIR/NAME.log, pid RUN_DIR/NAME.pid
start() {
  local name=$1 port=$2; shift 2
  if running "$name"; then echo "$name already running (pid $(cat "$RUN_DIR/$name.pid"))"; return; fi
  port_free "$port"
  ( cd "$RUN_DIR" && exec "$@" ) </dev/null >"$RUN_DIR/$name.log" 2>&1 &
  echo $! >"$RUN_DIR/$name.pid"
}
# wait_for NAME COMMAND...: until COMMAND succeeds (60 s), or the server died
wait_for() {
  local name=$1; shift
  for _ in $(seq 1 120); do
    if "$@" >/dev/null 2>&1; then echo "$name up (pid $(cat "$RUN_DIR/$name.pid"))"; return; fi
    kill -0 "$(cat "$RUN_DIR/$name.pid")" 2>/dev/null || break
    sleep 0.5
  done
  echo "start.sh: $name does not answer:"; tail -30 "$RUN_DIR/$name.log"; exit 1
}

# 1. PostgreSQL: own cluster in RUN_DIR/pg; initdb and postgres refuse root, so they run as postgres
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if [ ! -s "$PGDATA/PG_VERSION" ]; then
  mkdir -p "$PGDATA"; [ "$(id -u)" = 0 ] && chown postgres:postgres "$PGDATA"; chmod 700 "$PGDATA"
  as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 --locale=C.UTF-8 >"$RUN_DIR/initdb.log"
fi
if as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  echo "postgres already running (pid $(head -1 "$PGDATA/postmaster.pid"))"
else
  port_free "$PGPORT"
  as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/postgres.log" -w -t 60 \
    -o "-p $PGPORT -k $PGDATA -c listen_addresses=127.0.0.1" start >/dev/null
  echo "postgres up (pid $(head -1 "$PGDATA/postmaster.pid"))"
fi
PSQL=(psql -X -q -h 127.0.0.1 -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1)
if [ "$("${PSQL[@]}" -tAc "select 1 from pg_roles where rolname='parse'")" != 1 ]; then
  "${PSQL[@]}" -c "create role parse login password 'parsepw'" -c "create database parse owner parse"
fi

# 2. parse-server (files land in RUN_DIR/files, mails in RUN_DIR/mail.jsonl, pushes in RUN_DIR/push.jsonl)
start parse 1337 env PARSE_DATABASE_URI="postgres://parse:parsepw@127.0.0.1:$PGPORT/parse" node "$HERE/parse-server/server.js"
# 3. s3rver with the app's bucket (s3/s3rver.js: the real s3rver, taking the AWS SDK's aws-chunked uploads)
mkdir -p "$RUN_DIR/s3"
start s3 4568 node "$HERE/s3/s3rver.js" -d "$RUN_DIR/s3" -a 127.0.0.1 -p 4568
# 4. the JSON:API backend stand-in (asks parse-server who a session token belongs to)
start backend 443 node "$HERE/backend/server.js"

wait_for parse sh -c 'curl -fsS http://127.0.0.1:1337/parse/health | grep -q "\"ok\""'
wait_for s3 curl -fsS http://127.0.0.1:4568/sybevex-frankfurt-images
wait_for backend sh -c "curl -sS -o /dev/null -w '%{http_code}' --cacert '$HERE/backend/tls/backend-cert.pem' \
  --resolve backend.example:443:127.0.0.1 https://backend.example/api/user/v1/settings | grep -q 401"
echo "servers up; RUN_DIR=$RUN_DIR"
