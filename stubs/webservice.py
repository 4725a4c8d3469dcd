#!/usr/bin/env python3
"""Stand-in for GreenSmartNet's web service (https://HOST/ws/index.php), for tests and tries on this machine.

Own code, Python's standard library only. It answers every command that the app posts, form-encoded
or multipart, in the shapes the app reads, with real checks: users with their passwords and farms, the
menu, and chat items (each one a notification for the farm's other users), seeded from data.json and
kept in memory. A chat item's image is kept in DIR/uploads/<idx>.jpg. Where a real server would mail a
new password, this one prints it.

Usage: webservice.py DIR   (DIR holds cert.pem and key.pem; it serves on 127.0.0.1:443)
"""
import email
import json
import os
import secrets
import ssl
import sys
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")) as f:
    state = json.load(f)
users = {u["email"]: u for u in state["users"]}
items = state["items"]
lock = threading.Lock()
uploads = os.path.join(sys.argv[1], "uploads")
USER_KEYS = ("fname", "lname", "email", "uname", "uid", "created_at")


def posts(rows):
    return {"posts": [{"post": json.dumps(row)} for row in rows]}


def refused(message):
    return {"success": 0, "error": 1, "error_msg": message}


def user_answer(user):
    return {"success": 1, "user": {k: user[k] for k in USER_KEYS}}


def get_notifications(f, user):
    """The farm's chat items by others, newer than the given dataact, newest first."""
    rows = [i for i in items if i["idf"] in user["farms"] and i["email"] != user["email"]
            and i["dataact"] > f.get("data", "")]
    rows.sort(key=lambda i: i["dataact"], reverse=True)
    return posts([dict(idn=i["idx"], **{k: i[k] for k in ("data", "dataact", "nota", "idg", "idx", "idf")})
                  for i in rows])


def set_item_xat(f, user, image):
    """A chat item in a conversation (idg) of one of the user's farms; no idg starts a conversation."""
    idf, idg = f.get("idf", ""), f.get("idg", "")
    if idf not in user["farms"]:
        return refused("Unknown farm")
    if idg and not any(i["idg"] == idg and i["idf"] == idf for i in items):
        return refused("Unknown conversation")
    idx = str(len(items) + 1)
    idg = idg or str(1 + max([int(i["idg"]) for i in items] + [0]))
    stamp = datetime.now()
    if image is not None:
        os.makedirs(uploads, exist_ok=True)
        with open(os.path.join(uploads, idx + ".jpg"), "wb") as out:
            out.write(image)
    items.append({"idx": idx, "idg": idg, "idf": idf, "email": user["email"], "nota": f.get("nota", ""),
                  "data": f"{stamp:%Y-%m-%d %H:%M:%S}", "dataact": f"{stamp:%Y-%m-%d %H:%M:%S.%f}",
                  "image": idx + ".jpg" if image is not None else ""})
    return posts([{"idg": idg, "idf": idf}])


def register(f):
    if not all(f.get(k) for k in ("fname", "lname", "email", "uname", "password")):
        return refused("Every field is required")
    if f["email"] in users:
        return refused("User already existed")
    user = {k: f[k] for k in ("fname", "lname", "email", "uname", "password")}
    user.update(uid=str(1 + max(int(u["uid"]) for u in users.values())),
                created_at=f"{datetime.now():%Y-%m-%d %H:%M:%S}", farms=[])
    users[user["email"]] = user
    return user_answer(user)


def reset_password(f):
    user = users.get(f.get("email", ""))
    if user is None:
        return refused("No account with this email")
    user["password"] = secrets.token_urlsafe(6)
    print(f"reset_password: new password for {user['email']}: {user['password']}", flush=True)
    return {"success": 1}


def change_password(f, user):
    if not f.get("newpassword"):
        return refused("The new password is empty")
    user["password"] = f["newpassword"]
    return {"success": 1}


SIGNED_IN = {
    "check_usr": lambda f, u, img: user_answer(u),
    "get_menu": lambda f, u, img: posts(state["menu"]),
    "get_finques": lambda f, u, img: posts([{"idf": i, "nom": state["farms"][i]} for i in u["farms"]]),
    "get_notifications": lambda f, u, img: get_notifications(f, u),
    "set_item_xat": set_item_xat,
    "change_password": lambda f, u, img: change_password(f, u),
}
OPEN = {"register": register, "reset_password": reset_password}


def answer(f, image):
    tag = f.get("tag", "")
    if tag in OPEN:
        return OPEN[tag](f)
    if tag not in SIGNED_IN:
        return refused("Unknown command")
    user = users.get(f.get("email", ""))
    if user is None or user["password"] != f.get("password"):
        return refused("Incorrect email or password")
    return SIGNED_IN[tag](f, user, image)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.split("?")[0] != "/ws/index.php":
            self.send_error(404)
            return
        f, image = self.form()
        with lock:
            body = json.dumps(answer(f, image)).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def form(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        ctype = self.headers.get("Content-Type", "")
        if not ctype.startswith("multipart/"):
            return {k: v[0] for k, v in parse_qs(body.decode(), keep_blank_values=True).items()}, None
        fields, image = {}, None
        for part in email.message_from_bytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body).get_payload():
            name = part.get_param("name", header="content-disposition")
            if name == "image":
                image = part.get_payload(decode=True)
            else:
                fields[name] = part.get_payload(decode=True).decode("utf-8")
        return fields, image

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(sys.argv[1], "cert.pem"), os.path.join(sys.argv[1], "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("web service replacement on https://127.0.0.1:443", flush=True)
    server.serve_forever()
