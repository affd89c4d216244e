#!/usr/bin/env python3
"""Stand-in for Dubstepr's web service, which can't be had here; it serves the mixes of
stubs/mixes.json the way the app asks for them, on this machine.

  /webservice.php?pagina=N&pesquisa=Q  page N (PAGE_SIZE mixes) of a list, as a JSON array:
      Q empty: the Dubstepr playlist, newest first; [ALL:REVERSE]: the same, oldest first;
      [PLAYLIST:GRIME], [PLAYLIST:UKBASS]: those playlists, newest first;
      any other text: the mixes whose title, user or description hold it (any case).
  /webservice.php?featured             the featured mixes, as a JSON array
  /webservice.php?id_mix=ID            one mix as a JSON object; RANDOM picks one; unknown: 404
  any other path ending in .jpg        the placeholder cover, stubs/cover.png

Usage: webservice.py CERT KEY  - HTTP on 127.0.0.1:80, and HTTPS with CERT and KEY on :443.
"""
import json
import os
import random
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PAGE_SIZE = 5
PLAYLISTS = {"": "DUBSTEP", "[ALL:REVERSE]": "DUBSTEP",
             "[PLAYLIST:GRIME]": "GRIME", "[PLAYLIST:UKBASS]": "UKBASS"}

with open(os.path.join(HERE, "mixes.json")) as f:
    MIXES = json.load(f)
with open(os.path.join(HERE, "cover.png"), "rb") as f:
    COVER = f.read()


def public(mix):
    """The mix as the app's Mix class reads it: the service's own fields left out."""
    return {k: v for k, v in mix.items() if k not in ("playlist", "featured")}


def listing(page, query):
    if query in PLAYLISTS:
        found = [m for m in MIXES if m["playlist"] == PLAYLISTS[query]]
    else:
        text = query.lower()
        found = [m for m in MIXES
                 if any(text in m[k].lower() for k in ("nome", "usernamer", "descr"))]
    found.sort(key=lambda m: m["data"], reverse=query != "[ALL:REVERSE]")
    start = (page - 1) * PAGE_SIZE
    return found[start:start + PAGE_SIZE] if page > 0 else []


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.endswith(".jpg"):
            return self.send(200, "image/png", COVER)
        if url.path != "/webservice.php":
            return self.send(404, "text/plain", b"not found")
        args = parse_qs(url.query, keep_blank_values=True)
        if "featured" in args:
            body = [public(m) for m in MIXES if m["featured"]]
        elif "id_mix" in args:
            wanted = args["id_mix"][0]
            match = [m for m in MIXES if m["id"] == wanted]
            if wanted == "RANDOM":
                match = [random.choice(MIXES)]
            if not match:
                return self.send(404, "text/plain", b"no such mix")
            body = public(match[0])
        else:
            try:
                page = int(args.get("pagina", ["1"])[0])
            except ValueError:
                return self.send(400, "text/plain", b"bad page")
            body = [public(m) for m in listing(page, args.get("pesquisa", [""])[0])]
        self.send(200, "application/json", json.dumps(body).encode())

    def send(self, status, kind, data):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("webservice: " + fmt % args + "\n")


def main():
    cert, key = sys.argv[1], sys.argv[2]
    plain = ThreadingHTTPServer(("127.0.0.1", 80), Handler)
    secure = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    plain.serve_forever()


if __name__ == "__main__":
    main()
