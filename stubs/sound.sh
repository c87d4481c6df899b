#!/usr/bin/env bash
# Stand-in for the sound card: a PulseAudio server with two null sinks. "speaker" is the default
# sink, where the program plays its replies (record them with: parec -d speaker.monitor). "room"
# is where stubs/say speaks; its monitor is the default source, the program's microphone.
set -euo pipefail

if ! pactl info >/dev/null 2>&1; then
    pulseaudio --daemonize=yes --exit-idle-time=-1 --disallow-exit
    for _ in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.1; done
fi
for sink in speaker room; do
    pactl list short sinks | grep -qw "$sink" || pactl load-module module-null-sink sink_name="$sink" >/dev/null
done
pactl set-default-sink speaker
pactl set-default-source room.monitor
echo "sound: default sink speaker, default source room.monitor"
