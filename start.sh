#!/usr/bin/env bash
# Starts the app the way Android does (MainActivity under Robolectric, see
# stubs/run/com/galvoza/run/StartApp.java) against the backend stand-in (Backend.java) on
# https://localhost:PORT and prints what the screen shows. Usage: ./start.sh [PORT]  (default 8443)
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile
LOG=target/backend.log
: >"$LOG"
java -cp target/test-classes:target/classes com.galvoza.run.Backend "${1:-8443}" >>"$LOG" 2>&1 &
BACKEND=$!
trap 'kill $BACKEND 2>/dev/null; echo "--- backend log ($LOG):"; cat "$LOG"' EXIT
until grep -q listening "$LOG"; do
  kill -0 $BACKEND 2>/dev/null || exit 1
  sleep 0.5
done
PORT=$(grep listening "$LOG" | grep -o '[0-9]*$')
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dbackend.port="$PORT"
