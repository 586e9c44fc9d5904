#!/usr/bin/env bash
# Starts the program: the stand-in chat server on 127.0.0.1 (unless one already listens on the JAD's PORT),
# then the MIDlet in MicroEmulator's window, under Xvfb when there is no display.
# An optional argument names a profile: each profile keeps its own RMS and files, so two phones can run at once.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
PORT=$(sed -n 's/^PORT: *//p' belrivex.jad)
if ! (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
	java -cp target/classes server.ChatServer "$PORT" &
	trap 'kill $! 2>/dev/null' EXIT
	sleep 1
fi
PHONE="$PWD/target/phone/${1:-default}"
mkdir -p "$PHONE/files"
RUN=()
if [ -z "${DISPLAY:-}" ]; then
	command -v xvfb-run >/dev/null || { apt-get update -qq && apt-get install -y -qq xvfb; }
	RUN=(xvfb-run -a)
fi
"${RUN[@]}" java -Duser.home="$PHONE" -Dmicroedition.pim.version=1.0 -Daudio.encodings="encoding=pcm&rate=8000&bits=8&channels=1" -cp "$CP" org.microemu.app.Main \
	--propertiesjad belrivex.jad --resizableDevice 240 320 --impl org.microemu.cldc.file.FileSystem \
	ru.belrivex.mobile.Belrivex
