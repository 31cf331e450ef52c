#!/usr/bin/env bash
# Runs the app under Robolectric against the stand-in server (started here unless one already
# listens on port 18080), taking commands on standard input: see README.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
flock target/.build mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.io.tmpdir=target/tmp \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore ralvatix.yuxip.com.AppHost
