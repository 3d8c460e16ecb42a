#!/usr/bin/env bash
# The start command: the web API stand-in and one vest stand-in on this machine, then the app in
# Robolectric, its host here (src/test/java/com/lorsavex/ems/AppStart.java), which starts the
# launcher activity, writes target/start-screen.png and prints the screen's texts.
set -euo pipefail
cd "$(dirname "$0")"
trap 'pkill -P $$ || true' EXIT
mvn -o -q -B test-compile
mvn -o -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" com.lorsavex.ems.stubs.ApiStandIn 8080 stubs/api-data.json &
sleep 100000 | java -cp target/classes com.lorsavex.ems.stubs.VestStandIn VEST01 "Vest 1" 5005 &
mvn -o -q -B surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dems.api.url=http://127.0.0.1:8080 -Dems.udp.port=5005
