#!/bin/sh
# Starts the stub server (run.sh server [port]) or the app on its host, Robolectric
# (run.sh app [server URL]), from the classes that `mvn test-compile` built.
set -e
cd "$(dirname "$0")/.."
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/test-classes:target/classes:$(cat target/cp.txt)
case "$1" in
	server) exec java -cp "$CP" com.bratatix.stubserver.StubServer "${2:-8088}" ;;
	app) exec java -Drobolectric.usePreinstrumentedJars=false -Dsyhelper.server="${2:-http://127.0.0.1:8088}" \
		-cp "$CP" com.bratatix.syhelper.Launcher ;;
	*) echo "usage: $0 server [port] | app [server URL]"; exit 2 ;;
esac
