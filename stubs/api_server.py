# Stand-in for the app's API server: serves the servers list and settings from a JSON data file, read per request.
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        query = dict(parse_qsl(self.path.partition("?")[2]))
        data = json.load(open(sys.argv[1]))
        if "/servers?" in self.path:
            data["servers"] = data["servers"][:int(query["limit"])]
        else:
            data = {"value": data[query["name"]]}
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps(data).encode())


HTTPServer(("127.0.0.1", int(sys.argv[2])), Handler).serve_forever()
