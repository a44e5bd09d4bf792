#!/usr/bin/env bash
# Stops the local servers that start.sh started, each by the PID it recorded in RUN_DIR: the
# backend stand-in, s3rver, parse-server, then PostgreSQL (pg_ctl, by its postmaster.pid).
RUN_DIR=${RUN_DIR:-/tmp/sybevex-local}
for name in backend:backend/server.js s3:s3rver.js parse:parse-server/server.js; do
  f="$RUN_DIR/${name%%:*}.pid"
  [ -s "$f" ] || continue
  pid=$(cat "$f")
  # only while it is still that server (a PID left from before a reboot may be reused)
  if grep -qa "${name#*:}" "/proc/$pid/cmdline" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  fi
  rm -f "$f"
done
if [ -s "$RUN_DIR/pg/postmaster.pid" ]; then
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$RUN_DIR/pg" -m fast -w stop >/dev/null 2>&1
  else /usr/lib/postgresql/15/bin/pg_ctl -D "$RUN_DIR/pg" -m fast -w stop >/dev/null 2>&1; fi
fi
echo "servers stopped"
