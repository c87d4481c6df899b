#!/usr/bin/env bash
# Starts every stand-in of stubs/ on this machine (sound card, LLM, TTS, weather and niri servers,
# a Vosk model folder outside the repository), then the program with its settings pointed at them.
# Ctrl-C stops the program and the stand-ins. The desk client is started apart: stubs/desk-client.
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME="${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}"
export MODEL_DIR="${MODEL_DIR:-/tmp/desk-ui-model}"
export NIRI_SOCKET=/tmp/desk-ui-niri.sock  # never a real compositor's socket: niri.py replaces it
JAR=target/desk-ui-0.0.1-SNAPSHOT.jar

[ -f "$JAR" ] || mvn -q -B package -DskipTests
stubs/sound.sh
mkdir -p "$MODEL_DIR"
: > "$MODEL_DIR/transcript.txt"

trap 'kill $(jobs -p) 2>/dev/null' EXIT
python3 stubs/llm.py 8080 &
python3 stubs/tts.py 5002 &
python3 stubs/weather.py 8090 &
python3 stubs/niri.py "Terminal" "Interactive Map" &
sleep 1

"$JAVA_HOME/bin/java" -jar "$JAR" \
    --voice.vosk-model-path="$MODEL_DIR" \
    --spring.ai.openai.base-url=http://localhost:8080 \
    --tts.url=http://localhost:5002 \
    --weather.url=http://localhost:8090/v1/forecast "$@"
