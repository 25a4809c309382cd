#!/usr/bin/env python3
"""Stand-in for the shop's server, which can't be had here (not the real one).

Answers only what the program calls: the connection check (GET /) and the user API under
/api/v1/user/. Users live in memory. In place of the SMS service, each 5-digit code that it
"texts" is printed on this console. It records no purchases and hands out no token or key:
a login with the right password is answered 415, no purchase.

    python3 stubs/shop_server.py [port]      (127.0.0.1, port 8080 by default)
"""
import json
import random
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

users = {}  # mobile -> {"password", "confirmed", "code"}


def text_code(mobile):
    code = "%05d" % random.randrange(100000)
    users[mobile]["code"] = code
    print(f"SMS to {mobile}: {code}", flush=True)


def register(body):
    mobile = body.get("mobile", "")
    if mobile in users:
        return 400, "این شماره موبایل قبلا ثبت نام شده است."
    users[mobile] = {"password": body.get("password", ""), "confirmed": False, "code": None}
    text_code(mobile)
    return 200, "ok"


def texted_to(body):
    """The user whose last texted code the body carries, else None."""
    user = users.get(body.get("mobile", ""))
    return user if user and user["code"] and user["code"] == body.get("code") else None


def confirm(body):
    user = texted_to(body)
    if not user:
        return 400, "کد وارد شده صحیح نیست."
    user["confirmed"], user["code"] = True, None
    return 200, "ok"


def login(body):
    mobile = body.get("mobile", "")
    user = users.get(mobile)
    if not user or user["password"] != body.get("password"):
        return 403, "نام کاربری یا رمز عبور اشتباه است."
    if not user["confirmed"]:
        text_code(mobile)
        return 401, "حساب کاربری فعال نشده است."
    return 415, "خریدی برای این شماره ثبت نشده است."


def forget(body):
    mobile = body.get("mobile", "")
    if mobile not in users:
        return 404, "این شماره موبایل ثبت نشده است."
    text_code(mobile)
    return 200, "ok"


def change_pass(body):
    user = texted_to(body)
    if not user:
        return 400, "کد وارد شده صحیح نیست."
    user["password"], user["code"] = body.get("password", ""), None
    return 200, "ok"


ROUTES = {"/api/v1/user/" + f.__name__ + "/": f for f in (register, confirm, login, forget, change_pass)}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer(200, {"status": True})

    def do_POST(self):
        route = ROUTES.get(self.path)
        if route is None:
            return self.answer(404, {"status": False, "msg": "not found", "redirect": "", "data": {}})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.answer(400, {"status": False, "msg": "bad json", "redirect": "", "data": {}})
        code, msg = route(body)
        self.answer(code, {"status": code == 200, "msg": msg, "redirect": "", "data": {}})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"shop stand-in on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
