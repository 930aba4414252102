#!/usr/bin/env bash
# Starts the app under Robolectric with the game server and store stand-ins: ./start.sh [SOUND_DIR]
# Then one user action a line on standard input: a URL, pause, resume or press TEXT.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
    info.zenberex.fwe.anotherprince.host.Launcher "${1:-stubs/sounds}"
