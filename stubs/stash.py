#!/usr/bin/env python3
"""Stand-in for the Stash media server that the app calls (Stash.kt), listening on 127.0.0.1.

POST /graphql answers the calls the app makes (findScenes, findScene, findPerformers and the
mutations sceneSaveActivity, sceneAddPlay, sceneAddO, performerUpdate) over the data set in
data.json, kept in memory, so a mutation shows in later queries until the server stops. It reads
the root field and its variables from the query and answers with whole objects: it does not parse
selection sets. GET serves what the answers point at: one placeholder PNG for every screenshot
and performer image, and /scene/<id>/stream.m3u8, an HLS playlist as long as the scene, whose
segments are MPEG-TS streams that carry no programme (the stand-in holds no video).

    python3 stubs/stash.py [port]      (9999 by default)
"""
import json
import random
import re
import sys
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

HERE = Path(__file__).parent
DATA = json.loads((HERE / "data.json").read_text())
PNG = (HERE / "placeholder.png").read_bytes()
SCENES = {s["id"]: s for s in DATA["scenes"]}
PERFORMERS = {p["id"]: p for p in DATA["performers"]}
STUDIOS = {s["id"]: s for s in DATA["studios"]}
TAGS = {t["id"]: t for t in DATA["tags"]}
LOCK = threading.Lock()
SEGMENT = 60  # seconds of a playlist segment
NULL_PACKET = b"\x47\x1f\xff\x10" + b"\xff" * 184  # an MPEG-TS packet of the null PID


def scene_json(s, base):
    f = s["file"]
    return {
        "id": s["id"], "title": s["title"], "details": s.get("details"), "date": s["date"],
        "o_counter": s.get("o_counter", 0), "resume_time": s.get("resume_time", 0.0),
        "play_count": s.get("play_count", 0),
        "studio": STUDIOS[s["studio_id"]],
        "performers": [{"id": p["id"], "name": p["name"], "image_path": f"{base}/performer/{p['id']}/image",
                        "gender": p["gender"]} for p in map(PERFORMERS.get, s["performer_ids"])],
        "tags": [TAGS[t] for t in s["tag_ids"]],
        "scene_markers": [{"id": m["id"], "title": m["title"], "seconds": m["seconds"], "primary_tag": {"name": m["tag"]}}
                          for m in s.get("markers", [])],
        "files": [{k: f.get(k) for k in ("duration", "width", "height", "size", "format", "video_codec")}],
        "paths": {"screenshot": f"{base}/scene/{s['id']}/screenshot", "preview": None,
                  "stream": f"{base}/scene/{s['id']}/stream.m3u8"},
    }


def performer_scenes(p):
    return [s for s in DATA["scenes"] if p["id"] in s["performer_ids"]]


def performer_json(p, base):
    scenes = performer_scenes(p)
    return dict(p, image_path=f"{base}/performer/{p['id']}/image", scene_count=len(scenes),
                o_counter=sum(s.get("o_counter", 0) for s in scenes), favorite=p.get("favorite", False))


# Sort keys the app sends, for scenes and performers; a missing value sorts as the lowest.
SORT = {
    "created_at": lambda x: x.get("created_at") or "", "date": lambda x: x.get("date") or "",
    "last_played_at": lambda x: x.get("last_played_at") or "", "play_count": lambda x: x.get("play_count", 0),
    "o_counter": lambda x: x.get("o_counter", 0), "rating": lambda x: x.get("rating", 0),
    "duration": lambda x: x["file"]["duration"], "name": lambda x: x.get("name") or x.get("title") or "",
    "scenes_count": lambda x: len(performer_scenes(x)),
}


def page(items, f):
    """Orders, then cuts one page; count is the total before the cut."""
    items = sorted(items, key=lambda x: int(x["id"]))
    sort = f.get("sort") or "created_at"
    if sort.startswith("random_"):
        random.Random(sort).shuffle(items)  # the same seed gives the same order on every page
    elif sort in SORT:
        items.sort(key=SORT[sort], reverse=f.get("direction", "ASC") == "DESC")
    else:
        raise ValueError(f"unknown sort {sort}")
    per, n = f.get("per_page", 25), f.get("page", 1)
    return len(items), items[(n - 1) * per:n * per]


def matches(q, text):
    return not q or q.casefold() in (text or "").casefold()


# Scene filter criteria: the values each one compares.
SCENE_CRITERIA = {
    "studios": lambda s: [s["studio_id"]], "tags": lambda s: s["tag_ids"],
    "performers": lambda s: s["performer_ids"],
    "resume_time": lambda s: s.get("resume_time", 0.0), "play_count": lambda s: s.get("play_count", 0),
}


def criterion(value, c):
    if c["modifier"] == "INCLUDES":
        return bool(set(value) & set(c["value"]))
    if c["modifier"] == "GREATER_THAN":
        return value > c["value"]
    if c["modifier"] == "EQUALS":
        return value == c["value"]
    raise ValueError(f"unknown modifier {c['modifier']}")


def find_scenes(a, base):
    f, sf = a.get("filter") or {}, a.get("scene_filter") or {}
    found = [s for s in DATA["scenes"] if matches(f.get("q"), s["title"])
             and all(criterion(SCENE_CRITERIA[k](s), c) for k, c in sf.items())]
    count, cut = page(found, f)
    return {"count": count, "scenes": [scene_json(s, base) for s in cut]}


def find_performers(a, base):
    f, pf = a.get("filter") or {}, a.get("performer_filter") or {}
    found = [p for p in DATA["performers"] if matches(f.get("q"), p["name"])
             and ("gender" not in pf or criterion(p["gender"], pf["gender"]))
             and (not pf.get("filter_favorites") or p.get("favorite", False))]
    count, cut = page(found, f)
    return {"count": count, "performers": [performer_json(p, base) for p in cut]}


def save_activity(a, base):
    s = SCENES[a["id"]]
    s["resume_time"] = a.get("resume_time") or 0.0
    s["play_duration"] = s.get("play_duration", 0.0) + (a.get("playDuration") or 0.0)
    s["last_played_at"] = datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
    return True


def add_to(key):
    def add(a, base):
        s = SCENES[a["id"]]
        s[key] = s.get(key, 0) + 1
        return {"count": s[key]}
    return add


def performer_update(a, base):
    p = PERFORMERS[a["input"]["id"]]
    if "favorite" in a["input"]:
        p["favorite"] = a["input"]["favorite"]
    return performer_json(p, base)


ROOTS = {
    "findScenes": find_scenes,
    "findScene": lambda a, base: scene_json(SCENES[a["id"]], base) if a.get("id") in SCENES else None,
    "findPerformers": find_performers,
    "sceneSaveActivity": save_activity,
    "sceneAddPlay": add_to("play_count"),
    "sceneAddO": add_to("o_counter"),
    "performerUpdate": performer_update,
}


def answer(query, variables, base):
    """The root field after the operation's first brace, and its arguments bound to variables."""
    m = re.search(r"\{\s*(\w+)\s*(?:\(([^)]*)\))?", query)
    if not m or m.group(1) not in ROOTS:
        return {"errors": [{"message": f"unknown root field {m and m.group(1)}"}]}
    args = {name: variables.get(var) for name, var in re.findall(r"(\w+)\s*:\s*\$(\w+)", m.group(2) or "")}
    try:
        with LOCK:
            return {"data": {m.group(1): ROOTS[m.group(1)](args, base)}}
    except (KeyError, ValueError, TypeError) as e:
        return {"errors": [{"message": f"{type(e).__name__}: {e}"}]}


def playlist(s, base):
    duration, lines, t = s["file"]["duration"], ["#EXTM3U", "#EXT-X-VERSION:3", f"#EXT-X-TARGETDURATION:{SEGMENT}",
                                                   "#EXT-X-PLAYLIST-TYPE:VOD"], 0
    while t < duration:
        lines += [f"#EXTINF:{min(SEGMENT, duration - t):.3f},", f"{base}/scene/{s['id']}/segment/{t // SEGMENT}.ts"]
        t += SEGMENT
    return "\n".join(lines + ["#EXT-X-ENDLIST", ""])


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, kind):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def base(self):
        return f"http://{self.headers.get('Host')}"

    def do_POST(self):
        if self.path != "/graphql":
            return self.send(404, b"not found", "text/plain")
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        out = answer(body.get("query", ""), body.get("variables") or {}, self.base())
        self.send(200, json.dumps(out).encode(), "application/json")

    def do_GET(self):
        m = re.fullmatch(r"/(scene|performer)/(\w+)/(screenshot|image|stream\.m3u8|segment/\d+\.ts)", self.path)
        known = m and (SCENES if m.group(1) == "scene" else PERFORMERS).get(m.group(2))
        if not known:
            self.send(404, b"not found", "text/plain")
        elif m.group(3) == "stream.m3u8":
            self.send(200, playlist(known, self.base()).encode(), "application/vnd.apple.mpegurl")
        elif m.group(3).startswith("segment"):
            self.send(200, NULL_PACKET * 7, "video/mp2t")
        else:
            self.send(200, PNG, "image/png")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 9999
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
