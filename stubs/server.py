#!/usr/bin/env python3
"""Stand-in for the hosts the app talks to, which can't be had here: an HTTP server on this
machine that serves this folder. The bundled placeholder tracks (src/main/res/values/arrays.xml)
point here: sample.mp3, a short audio file with an ID3v1 tag, and, as a SHOUTcast v1 server
does for its stream, the status page /7.html.

Usage: python3 stubs/server.py [port]   (port 8765 by default)
"""
import functools
import http.server
import os
import sys

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
handler = functools.partial(http.server.SimpleHTTPRequestHandler,
                            directory=os.path.dirname(os.path.abspath(__file__)))
http.server.ThreadingHTTPServer(("localhost", port), handler).serve_forever()
