#!/usr/bin/env bash
# Starts the plug-in in the stand-in host (see HostMain.kt): JS calls on standard input, answers on
# standard output. Maven builds it and writes the class path; java runs it, so that the end of
# input reaches the host.
set -e
cd "$(dirname "$0")/../.."
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" io.dcloud.host.HostMain
