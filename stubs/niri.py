#!/usr/bin/env python3
"""Stand-in for the niri compositor's IPC socket at $NIRI_SOCKET: one JSON request line a
connection, one JSON reply line. {"Windows":null} lists the windows named on the command line;
{"Action":{"FocusWindow":{"id":N}}} focuses window N and prints the change.
Usage: NIRI_SOCKET=/path niri.py "Interactive Map" "Terminal" ...
"""
import json
import os
import socketserver
import sys

windows = [{"id": i + 1, "title": title, "is_focused": i == 0} for i, title in enumerate(sys.argv[1:])]


def reply(request):
    if "Windows" in request:
        return {"Ok": windows}
    focus = (request.get("Action") or {}).get("FocusWindow")
    if focus is not None:
        target = next((w for w in windows if w["id"] == focus.get("id")), None)
        if target is None:
            return {"Err": "no window with id %s" % focus.get("id")}
        for window in windows:
            window["is_focused"] = window is target
        print("niri: focused window %d %r" % (target["id"], target["title"]), flush=True)
        return {"Ok": "Handled"}
    return {"Err": "unknown request"}


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        try:
            answer = reply(json.loads(self.rfile.readline()))
        except ValueError as e:
            answer = {"Err": str(e)}
        self.wfile.write((json.dumps(answer, ensure_ascii=False) + "\n").encode())


if __name__ == "__main__":
    path = os.environ["NIRI_SOCKET"]
    if os.path.exists(path):
        os.unlink(path)
    socketserver.ThreadingUnixStreamServer(path, Handler).serve_forever()
