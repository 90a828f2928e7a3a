#!/usr/bin/env bash
# Builds the game and opens it in MicroEmulator's window, with the version stand-in on a loopback
# port as the game's HTTP proxy. Usage: ./run.sh [VERSION] (the game's own version by default).
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
java -cp "$cp" publisher.VersionServer 0 "$@" > target/version-server.txt &
server=$!
trap 'kill $server' EXIT
until grep -q '^port ' target/version-server.txt; do sleep 0.2; done
port=$(sed -n 's/^port //p' target/version-server.txt)
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$cp" \
	org.microemu.app.Main --appclassloader system ABSlots.GameMIDlet
