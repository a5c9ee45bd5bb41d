#!/usr/bin/env python3
"""Replacement for the ticket server: a small working stand-in for the site's REST API under
wp-json/tickera-boost/v1/, written from the app's callers (api/TickeraApi.kt and its response classes).

It loads keys, events and tickets from a JSON file (stubs/data.json by default), keeps its state in
memory while it runs, and listens on 127.0.0.1 only:

    python3 stubs/ticket_server.py [--port 8080] [DATA.json]

Point the app's URL field at http://127.0.0.1:PORT/ and log in with one of the file's keys.
"""
import argparse
import json
import os
import re
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock
from urllib.parse import parse_qs, unquote, urlparse

PREFIX = "/wp-json/tickera-boost/v1/"
SCAN_FORMAT = "%Y-%m-%d %H:%M:%S"      # SyncScanPayload.scannedAt, as the app sends it
WINDOW_FORMAT = "%Y-%m-%d %H:%M"       # checkin_from / checkin_until
HISTORY_FORMAT = "%H:%M %d/%m/%Y"      # one checkins_history line, as the app parses it


class Store:
    def __init__(self, data):
        self.keys = data["keys"]
        self.events = {e["id"]: e for e in data["events"]}
        self.windows = data.get("windows", {})
        self.tickets = {}                       # event id -> {code: ticket}
        for t in data["tickets"]:
            self.tickets.setdefault(t["event"], {})[t["code"]] = t
        self.lock = Lock()

    def event_json(self, event_id):
        e = self.events.get(event_id)
        return None if e is None else {"id": e["id"], "title": e["title"], "date": e.get("date")}

    def ticket_json(self, t):
        window = self.windows.get(t["ticket_type_name"], {})
        fields = ("id", "code", "buyer_name", "buyer_email", "buyer_phone", "order_id",
                  "ticket_type_name", "is_used", "checkins_history")
        out = {f: t.get(f) for f in fields}
        out["checkin_from"] = window.get("from")
        out["checkin_until"] = window.get("until")
        return out

    def in_window(self, t, when):
        window = self.windows.get(t["ticket_type_name"], {})
        start, end = window.get("from"), window.get("until")
        if start and when < datetime.strptime(start, WINDOW_FORMAT):
            return False
        return not (end and when > datetime.strptime(end, WINDOW_FORMAT))

    def sync(self, event_id, scans):
        tickets = self.tickets.get(event_id, {})
        results, errors, success, failed = [], [], 0, 0
        for scan in scans:
            code = str(scan.get("code", ""))
            try:
                when = datetime.strptime(scan.get("scannedAt") or "", SCAN_FORMAT)
            except ValueError:
                when = datetime.now()
            t = tickets.get(code)
            if t is None:
                failed += 1
                errors.append(f"Código {code} no encontrado en el evento {event_id}")
                results.append({"code": code, "status": "not_found"})
            elif t["is_used"]:
                failed += 1
                results.append({"code": code, "status": "already_used"})
            elif not self.in_window(t, when):
                failed += 1
                results.append({"code": code, "status": "date_invalid"})
            else:
                line = "✓ " + when.strftime(HISTORY_FORMAT)
                t["is_used"] = True
                t["checkins_history"] = line if not t.get("checkins_history") else t["checkins_history"] + "\n" + line
                success += 1
                results.append({"code": code, "status": "ok"})
        return {"success": success, "failed": failed, "errors": errors, "results": results}


class Handler(BaseHTTPRequestHandler):
    store = None

    def reply(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def key(self):
        header = self.headers.get("Authorization", "")
        token = header[7:] if header.startswith("Bearer ") else ""
        return self.store.keys.get(token)

    def route(self, method):
        url = urlparse(self.path)
        if not url.path.startswith(PREFIX):
            return self.reply(404, {"message": "Ruta desconocida"})
        parts = [unquote(p) for p in url.path[len(PREFIX):].strip("/").split("/")]
        key = self.key()
        if key is None:
            return self.reply(401, {"valid": False, "message": "API key no válida"})
        store = self.store
        with store.lock:
            if method == "GET" and parts == ["auth"]:
                event = store.event_json(key.get("event")) if key.get("event") is not None else None
                return self.reply(200, {"valid": True, "is_admin": bool(key.get("admin")), "assigned_event": event})
            if method == "GET" and parts == ["events"]:
                return self.reply(200, [store.event_json(i) for i in sorted(store.events)])
            if len(parts) < 3 or parts[0] != "event" or not re.fullmatch(r"\d+", parts[1]):
                return self.reply(404, {"message": "Ruta desconocida"})
            event_id = int(parts[1])
            if event_id not in store.events:
                return self.reply(404, {"message": f"Evento {event_id} no existe"})
            tickets = store.tickets.get(event_id, {})
            if method == "GET" and parts[2] == "tickets" and len(parts) == 3:
                query = parse_qs(url.query)
                page = max(1, int(query.get("page", ["1"])[0]))
                per_page = max(1, int(query.get("per_page", ["5000"])[0]))
                ordered = sorted(tickets.values(), key=lambda t: t["id"])
                chunk = ordered[(page - 1) * per_page: page * per_page]
                return self.reply(200, {"tickets": [store.ticket_json(t) for t in chunk],
                                        "total": len(ordered), "page": page, "per_page": per_page})
            if method == "POST" and parts[2] == "sync" and len(parts) == 3:
                length = int(self.headers.get("Content-Length", "0"))
                try:
                    body = json.loads(self.rfile.read(length) or b"{}")
                except ValueError:
                    return self.reply(400, {"message": "JSON no válido"})
                return self.reply(200, store.sync(event_id, body.get("scans") or []))
            if parts[2] == "ticket" and len(parts) >= 4:
                t = tickets.get(parts[3])
                if t is None:
                    return self.reply(404, {"message": f"Código {parts[3]} no encontrado"})
                if method == "GET" and len(parts) == 4:
                    return self.reply(200, store.ticket_json(t))
                if method == "POST" and len(parts) == 5 and parts[4] == "reset":
                    t["is_used"] = False
                    t["checkins_history"] = None
                    return self.reply(200, {"success": True, "code": t["code"], "message": "Entrada restablecida"})
        return self.reply(404, {"message": "Ruta desconocida"})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("data", nargs="?", default=os.path.join(os.path.dirname(__file__), "data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        Handler.store = Store(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"Ticket server on http://127.0.0.1:{args.port}/ ({args.data})", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
