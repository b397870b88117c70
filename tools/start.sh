#!/usr/bin/env bash
# The start (README): builds the app and its tests, then runs the app under Robolectric with the
# stand-ins' JVM settings from pom.xml, reading JSON lines from standard input (Start.java).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test < /dev/null >&2
flags=$(mvn -B -q help:evaluate -Dexpression=jvm.flags -DforceStdout < /dev/null | sed 's/\x1b\[[0-9;]*m//g')
exec java $flags -cp "target/test-classes:target/classes:$(cat target/start.classpath)" com.seldaria.app.Start
