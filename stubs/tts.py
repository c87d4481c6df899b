#!/usr/bin/env python3
"""Stand-in for the TTS server: GET /?text=...&speaker=... answers with a WAV of espeak-ng speaking
the text in the voice named by speaker (an espeak-ng voice, such as ru); an unknown voice gets 400.
Usage: tts.py [PORT]   (default 5002)
"""
import subprocess
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        query = parse_qs(urlparse(self.path).query)
        text = query.get("text", [""])[0]
        speaker = query.get("speaker", [""])[0]
        with tempfile.NamedTemporaryFile(suffix=".wav") as wav:
            done = subprocess.run(["espeak-ng", "-v", speaker, "-w", wav.name, text], capture_output=True)
            body = wav.read()
        if done.returncode != 0 or not speaker:
            self.send_error(400, "unknown voice: %s" % speaker)
            return
        print("tts: %d bytes for %r in voice %s" % (len(body), text[:40], speaker), flush=True)
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 5002), Handler).serve_forever()
