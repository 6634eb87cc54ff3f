#!/usr/bin/env bash
# Starts the server stand-in on this machine, unless it already answers, then builds the MIDlet and
# starts it in MicroEmulator's window, with the descriptor's properties (its Galrotix-Server-URL is the
# stand-in) and record stores kept between starts. A start while another window is open opens the
# next player, with record stores of its own, against the same stand-in.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
port=18080
if ! (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
  nohup java stubs/server/GalrotixServer.java $port > target/server.log 2>&1 &
  for i in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
    sleep 0.2
  done
fi
mkdir -p target/players
for n in 1 2 3 4 5 6 7 8 9; do
  exec 9>"target/players/player$n.lock"
  flock -n 9 && break
done
# MicroEmulator keeps its record stores under the user's home: each player has a home of his own
exec java -Duser.home="$HOME/.maumau/player$n" -cp target/lib/microemulator.jar:target/classes \
  org.microemu.app.Main --appclassloader system --propertiesjad src/main/jad/MauMau.jad cz.galrotix.game.maumau.MauMau
