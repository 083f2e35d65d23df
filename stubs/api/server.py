#!/usr/bin/env python3
"""Stand-in for the VPN service's API, a server that provisions WireGuard peers on other machines.

An HTTPS server speaking the wire format that ApiClient uses. Every reply is computed from the
request, the sessions and connections it holds in memory, and its data file (accounts, locations,
servers, the current release), which it reads again for each request.

    python3 stubs/api/server.py --cert target/api-standin/cert.pem --key target/api-standin/key.pem
"""
import argparse
import base64
import hashlib
import json
import os
import secrets
import ssl
import threading
import uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HOST = "api.examplevpn.example"
API = "/api/v1"
DOWNLOADS = "/downloads/"
# Reachable by a build too old for the API, so that it can learn of its update.
UNGATED = {"/release/current", "/status"}


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


class Store:
    def __init__(self, data_path):
        self.data_path = data_path
        self.lock = threading.Lock()
        self.sessions = {}  # token -> {session_id, username, expires_at, revoked}
        self.connections = {}  # token -> {server_id, location_id, address}
        self.addresses = 0

    def data(self):
        with open(self.data_path, encoding="utf-8") as f:
            return json.load(f)

    def artifact(self, data):
        release = data.get("release")
        if not release:
            return None, None
        with open(os.path.join(os.path.dirname(self.data_path), release["artifact"]), "rb") as f:
            return release, f.read()


def version(text):
    core = text.strip().lstrip("v").split("-")[0]
    return tuple(int(part) if part.isdigit() else 0 for part in (core.split(".") + ["0", "0"])[:3])


def account(data, username):
    return next((a for a in data["accounts"] if a["username"] == username), None)


def free_slots(store, server):
    used = sum(1 for c in store.connections.values() if c["server_id"] == server["id"])
    return server["capacity"] - used


def server_json(store, server):
    status = "near_capacity" if free_slots(store, server) <= 0 else server.get("status", "online")
    return {"id": server["id"], "location_id": server["location_id"], "endpoint": server["endpoint"],
            "port": server["port"], "status": status}


def location_json(data, location_id):
    location = next(l for l in data["locations"] if l["id"] == location_id)
    return {"id": location["id"], "country": location["country"], "display_name": location["display_name"]}


def session_json(store, data, token):
    session = store.sessions[token]
    user = account(data, session["username"])
    reply = {"session_id": session["session_id"], "expires_at": session["expires_at"],
             "user": {"id": user["id"], "status": user["status"]}}
    if user.get("blocked_reason"):
        reply["user"]["blocked_reason"] = user["blocked_reason"]
    if token in store.connections:
        reply["location"] = location_json(data, store.connections[token]["location_id"])
    return reply


def authenticate(store, headers):
    auth = headers.get("Authorization", "")
    token = auth[len("Bearer "):] if auth.startswith("Bearer ") else None
    session = store.sessions.get(token)
    if session is None:
        raise ApiError(401, "unauthorized", "no such session")
    if session["revoked"]:
        raise ApiError(401, "session_revoked", "this session was signed out")
    return token


def login(store, data, body, token, query):
    device = body.get("device") or {}
    if not body.get("username") or not body.get("password") or not device.get("device_key"):
        raise ApiError(400, "invalid_request", "username, password and device_key are required")
    user = account(data, body["username"])
    if user is None or user["password"] != body["password"]:
        raise ApiError(401, "unauthorized", "wrong username or password")
    token = secrets.token_urlsafe(32)
    expires = (datetime.now(timezone.utc) + timedelta(days=30)).strftime("%Y-%m-%dT%H:%M:%SZ")
    store.sessions[token] = {"session_id": "ses_" + uuid.uuid4().hex[:12], "username": user["username"],
                             "expires_at": expires, "revoked": False}
    return 200, {"session_token": token, "expires_at": expires, "session": session_json(store, data, token)}


def session(store, data, body, token, query):
    return 200, session_json(store, data, token)


def logout(store, data, body, token, query):
    store.sessions[token]["revoked"] = True
    store.connections.pop(token, None)
    return 204, None


def logout_all(store, data, body, token, query):
    username = store.sessions[token]["username"]
    for other, s in store.sessions.items():
        if s["username"] == username:
            s["revoked"] = True
            store.connections.pop(other, None)
    return 204, None


def servers(store, data, body, token, query):
    return 200, {"servers": [server_json(store, s) for s in data["servers"]]}


def create_connection(store, data, body, token, query):
    try:
        key_ok = len(base64.b64decode(body.get("public_key", ""), validate=True)) == 32
    except ValueError:
        key_ok = False
    if not key_ok:
        raise ApiError(400, "invalid_request", "public_key is not a WireGuard public key")
    location_id = body.get("preferred_location_id") or data["locations"][0]["id"]
    if not any(l["id"] == location_id for l in data["locations"]):
        raise ApiError(400, "invalid_request", "unknown location " + location_id)
    # A new connection replaces the session's earlier one.
    store.connections.pop(token, None)
    free = [s for s in data["servers"] if s["location_id"] == location_id and free_slots(store, s) > 0]
    if not free:
        raise ApiError(503, "service_unavailable", "no server is free at " + location_id)
    server = free[0]
    store.addresses += 1
    address = "10.64.%d.%d/32" % (store.addresses // 250, 2 + store.addresses % 250)
    store.connections[token] = {"server_id": server["id"], "location_id": location_id, "address": address}
    tunnel = data["tunnel"]
    peer_key = base64.b64encode(hashlib.sha256(("peer:" + server["id"]).encode()).digest()).decode()
    return 200, {
        "server": server_json(store, server),
        "location": location_json(data, location_id),
        "interface": {"address": [address], "dns": tunnel["dns"], "mtu": tunnel["mtu"]},
        "peer": {"public_key": peer_key, "endpoint": "%s:%d" % (server["endpoint"], server["port"]),
                 "allowed_ips": tunnel["allowed_ips"], "persistent_keepalive": tunnel["persistent_keepalive"]},
        "servers": [server_json(store, s) for s in data["servers"] if s is not server],
    }


def delete_connection(store, data, body, token, query):
    store.connections.pop(token, None)
    return 204, None


def current_release(store, data, body, token, query):
    release, artifact = store.artifact(data)
    if release is None or query.get("platform", [""])[0] != release["platform"]:
        raise ApiError(404, "not_found", "no release for this platform")
    return 200, {
        "platform": release["platform"], "version": release["version"],
        "minimum_supported_version": release["minimum_supported_version"], "mandatory": release["mandatory"],
        "release_notes_url": release["release_notes_url"],
        "artifact": {"url": "https://%s%s%s" % (HOST, DOWNLOADS, release["artifact"]), "size_bytes": len(artifact),
                     "sha256": hashlib.sha256(artifact).hexdigest()},
    }


def status(store, data, body, token, query):
    return 200, data["status"]


# (method, path) -> (handler, needs a session)
ROUTES = {
    ("GET", "/status"): (status, False),
    ("POST", "/auth/login"): (login, False),
    ("GET", "/session"): (session, True),
    ("POST", "/session/logout"): (logout, True),
    ("POST", "/session/logout-all"): (logout_all, True),
    ("GET", "/vpn/servers"): (servers, True),
    ("POST", "/vpn/connection"): (create_connection, True),
    ("DELETE", "/vpn/connection"): (delete_connection, True),
    ("GET", "/release/current"): (current_release, False),
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def do_DELETE(self):
        self.handle_request("DELETE")

    def handle_request(self, method):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            with self.store.lock:
                data = self.store.data()
                if method == "GET" and url.path.startswith(DOWNLOADS):
                    return self.send_artifact(data, url.path[len(DOWNLOADS):])
                path = url.path[len(API):] if url.path.startswith(API + "/") else None
                route = ROUTES.get((method, path))
                if route is None:
                    raise ApiError(404, "not_found", "no such endpoint")
                release = data.get("release")
                client = self.headers.get("X-Client-Version")
                if path not in UNGATED and release and client and \
                        version(client) < version(release["minimum_supported_version"]):
                    raise ApiError(426, "upgrade_required", "this app version is no longer supported")
                try:
                    body = json.loads(raw) if raw else {}
                except ValueError:
                    raise ApiError(400, "invalid_request", "the body is not JSON")
                handler, needs_session = route
                token = authenticate(self.store, self.headers) if needs_session else None
                if needs_session and path != "/session":
                    user = account(data, self.store.sessions[token]["username"])
                    if user["status"] == "blocked":
                        raise ApiError(403, "user_blocked", user.get("blocked_reason", "account is blocked"))
                code, reply = handler(self.store, data, body, token, parse_qs(url.query))
        except ApiError as e:
            code, reply = e.status, {"error": {"code": e.code, "message": e.message, "request_id": uuid.uuid4().hex}}
        self.send(code, b"" if reply is None else json.dumps(reply).encode(), "application/json")

    def send_artifact(self, data, name):
        release, artifact = self.store.artifact(data)
        if release is None or name != release["artifact"]:
            return self.send(404, b"not found", "text/plain")
        self.send(200, artifact, "application/vnd.android.package-archive")

    def send(self, code, payload, content_type):
        self.send_response(code)
        if payload:
            self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def log_message(self, format, *args):
        pass


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--data", default=os.path.join(here, "data.json"))
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()
    Handler.store = Store(args.data)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("API stand-in on https://%s:%d, data %s" % (args.host, args.port, args.data), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
