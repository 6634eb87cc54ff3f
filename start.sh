#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's window, with the descriptor's properties and
# record stores kept between starts. A start while another window is open opens the next player,
# with record stores of its own.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
mkdir -p target/players
for n in 1 2 3 4 5 6 7 8 9; do
  exec 9>"target/players/player$n.lock"
  flock -n 9 && break
done
exec java -cp target/lib/microemulator.jar:target/classes org.microemu.app.Main --id "player$n" \
  --appclassloader system --propertiesjad src/main/jad/MauMau.jad cz.galrotix.game.maumau.MauMau
