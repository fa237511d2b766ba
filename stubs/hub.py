#!/usr/bin/env python3
"""Stand-in for the control hub that commands the TV (Hub.kt), listening on 127.0.0.1.

The hub and its TV are not rebuilt: this keeps one TV's player in memory, so the app's fling,
remote and status calls run. A flung scene's title and duration come from the media stand-in's
data.json; its position moves on with the clock while it plays. With --disconnected the TV is
away: status says so and nothing is delivered.

    python3 stubs/hub.py [port] [--disconnected]      (8901 by default)
"""
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

SCENES = {s["id"]: s for s in json.loads((Path(__file__).parent / "data.json").read_text())["scenes"]}
CONNECTED = "--disconnected" not in sys.argv
tv = {"scene": None, "position": 0.0, "playing": False, "since": 0.0}


def position():
    moved = time.monotonic() - tv["since"] if tv["playing"] else 0.0
    return min(tv["position"] + moved, tv["scene"]["file"]["duration"])


def hold(playing, at):
    """Fixes the position at `at` (within the scene) from now on, playing or paused."""
    tv.update(position=max(0.0, min(at, tv["scene"]["file"]["duration"])), playing=playing, since=time.monotonic())


class Handler(BaseHTTPRequestHandler):
    def reply(self, out):
        body = json.dumps(out).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        a = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        if self.path == "/api/fling":
            delivered = CONNECTED and a["sceneId"] in SCENES
            if delivered:
                tv["scene"] = SCENES[a["sceneId"]]
                hold(True, a.get("startAt", 0.0))
            return self.reply({"delivered": delivered})
        if self.path == "/api/control":
            if CONNECTED and tv["scene"]:
                now, action = position(), a["action"]
                if action in ("play", "pause"):
                    hold(action == "play", now)
                elif action == "nudge":
                    hold(tv["playing"], now + a.get("value", 0.0))
            return self.reply({"ok": CONNECTED})
        self.send_error(404)

    def do_GET(self):
        if not self.path.startswith("/api/status"):
            return self.send_error(404)
        status = {}
        if CONNECTED and tv["scene"]:
            s = tv["scene"]
            status = {"sceneId": s["id"], "title": s["title"], "state": "playing" if tv["playing"] else "paused",
                      "position": position(), "duration": s["file"]["duration"]}
        self.reply({"tv_connected": CONNECTED, "status": status})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(next((a for a in sys.argv[1:] if a.isdigit()), 8901))
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
