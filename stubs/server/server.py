#!/usr/bin/env python3
"""Stand-in for the daycare web API that the app calls under its *.example hosts.

Serves HTTPS on 127.0.0.1:443 with the certificate that start.sh makes in STUB_DIR.
State lives in memory, seeded from data.json at start; requests change it.
"""
import calendar
import datetime
import email.parser
import email.policy
import hashlib
import json
import math
import os
import re
import secrets
import ssl
import struct
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.abspath(os.environ.get("STUB_DIR") or os.path.join(HERE, "..", "..", "target", "stub-server"))
PAGE_SIZE = 10
TODAY = datetime.date.today()
LOCK = threading.Lock()
D = json.load(open(os.path.join(HERE, "data.json")))
CODE = D["daycare_code"]
UPLOADS = os.path.join(OUT, "uploads", CODE)
TOKENS = {a["token"]: a for a in D["accounts"] if a.get("token")}


def day(days_ago):
    return (TODAY - datetime.timedelta(days=days_ago)).isoformat()


def stamp(days_ago, minutes=0):
    t = datetime.datetime.combine(TODAY - datetime.timedelta(days=days_ago), datetime.time(9)) + datetime.timedelta(minutes=minutes)
    return t.strftime("%Y-%m-%d %H:%M:%S")


def now():
    return datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")


# Seed dates relative to the start day, so every list and the calendar show recent data.
for a in D["activities"]:
    a["date"] = day(a["days_ago"])
for i in D["invoices"]:
    i["due_date"] = day(i["days_ago"])
for x in D["notifications"] + D["posts"]:
    x["created_at"] = stamp(x["days_ago"])
for m in D["messages"]:
    for n, r in enumerate(m["replies"]):
        r.update(id=m["id"] * 100 + n, created_at=stamp(m["days_ago"], r["minutes"]))
for e in D["events"]:
    m0 = TODAY.month - 1 + e.get("month_offset", 0)
    y, mo = TODAY.year + m0 // 12, m0 % 12 + 1
    d = TODAY.day if e["day"] == 0 else min(e["day"], calendar.monthrange(y, mo)[1])
    e["date"] = "%04d-%02d-%02d" % (y, mo, d)


def png(size, name):
    """A solid-colour PNG whose colour comes from the file name."""
    rgb = hashlib.md5(name.encode()).digest()[:3]
    raw = b"".join(b"\x00" + rgb * size for _ in range(size))

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def pdf(lines):
    """A one-page PDF showing the given lines of text."""
    text = " ".join("(%s) '" % l.replace("(", "").replace(")", "") for l in lines)
    content = "BT /F1 14 Tf 50 800 Td 20 TL %s ET" % text
    objs = ["<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length %d >>\nstream\n%s\nendstream" % (len(content), content)]
    out, offsets = "%PDF-1.4\n", []
    for n, o in enumerate(objs, 1):
        offsets.append(len(out))
        out += "%d 0 obj\n%s\nendobj\n" % (n, o)
    xref = len(out)
    out += "xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1) + "".join("%010d 00000 n \n" % o for o in offsets)
    out += "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)
    return out.encode("latin-1")


def write_images():
    names = set()

    def walk(v):
        if isinstance(v, dict):
            for k, x in v.items():
                if k in ("image", "logo") and isinstance(x, str) and x:
                    names.add(x)
                walk(x)
        elif isinstance(v, list):
            for x in v:
                walk(x)
    walk(D)
    for size, px in (("small", 64), ("large", 256)):
        os.makedirs(os.path.join(UPLOADS, size), exist_ok=True)
        for n in names:
            with open(os.path.join(UPLOADS, size, n), "wb") as f:
                f.write(png(px, n))


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def find(items, id_):
    for x in items:
        if str(x["id"]) == str(id_):
            return x
    raise ApiError(404, "Not found.")


def child(id_):
    return find(D["children"], id_)


def page(items, q):
    p = int((q.get("page") or ["1"])[0] or 1)
    last = max(1, math.ceil(len(items) / PAGE_SIZE))
    return {"meta": {"current_page": p, "last_page": last, "per_page": PAGE_SIZE, "total": len(items)},
            "data": items[(p - 1) * PAGE_SIZE:p * PAGE_SIZE]}


def in_dates(value, q):
    f, t = (q.get("from_date") or [""])[0], (q.get("to_date") or [""])[0]
    return (not f or value[:10] >= f) and (not t or value[:10] <= t)


def child_json(c):
    keys = ("first_name last_name gender code birth_date nationality national_id place_of_birth languages_spoken "
            "id_number start_date end_date blood_type image age").split()
    parents = [{"id": p["id"], "attributes": {k: v for k, v in p.items() if k != "id"}}
               for p in D["parents"] if p["id"] in c["parents"]]
    return {"id": c["id"], "attributes": {k: c[k] for k in keys},
            "relationships": {"group": {"attributes": {"title": c["group"]}}, "parents": parents}}


def activity_json(a):
    c, t = child(a["child"]), D["activity_types"][str(a["type"])]
    return {"id": a["id"], "attributes": {k: a[k] for k in ("image", "notes", "time", "summary", "date")},
            "relationships": {"type": {"id": a["type"], "attributes": t},
                              "child": {"id": c["id"], "name": c["first_name"], "image": c["image"], "gender": c["gender"]}}}


def invoice_json(i):
    return {"id": i["id"], "attributes": {"invoice_number": i["invoice_number"], "due_date": i["due_date"],
                                          "paid_amount": i["paid_amount"], "total": i["total"],
                                          "link": "https://portal.example/invoices/%s.pdf" % i["invoice_number"]},
            "relationships": {"currency": {"attributes": {"iso": i["currency"]}},
                              "status": {"id": i["status"], "attributes": {"title": D["payment_statuses"][str(i["status"])]}}}}


def message_json(m):
    replies = [{"id": r["id"], "created_at": r["created_at"], "admin_id": 1 if r["admin"] else None, "body": r["body"]}
               for r in m["replies"]]
    return {"id": m["id"], "attributes": {"subject": m["subject"], "body": m["replies"][0]["body"],
                                          "created_at": m["replies"][0]["created_at"], "image": child(m["child"])["image"],
                                          "new_replies": m["new_replies"]},
            "relationships": {"replies": {"replies": replies}}}


def event_json(e):
    return {k: e[k] for k in ("id", "date", "time", "title", "image", "content")}


def attrs_json(x, keys):
    return {"id": x["id"], "attributes": {k: x[k] for k in keys}}


def user_json(a):
    keys = "id name username email mobile language image last_ip last_logged_in_at push_token created_at job_title type"
    return {k: a.get(k, "") for k in keys.split()}


def require(p, *names):
    for n in names:
        if not p.get(n, "").strip():
            raise ApiError(422, "The %s field is required." % n.replace("_", " "))


def check_unique(p, me=None):
    for a in D["accounts"]:
        if a is not me and a["username"].lower() == p["username"].strip().lower():
            raise ApiError(422, "The username has already been taken.")
        if a is not me and a["email"].lower() == p["email"].strip().lower():
            raise ApiError(422, "The email has already been taken.")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.handle_api("GET")

    def do_POST(self):
        self.handle_api("POST")

    def do_DELETE(self):
        self.handle_api("DELETE")

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            body = b""
            while True:
                n = int(self.rfile.readline().split(b";")[0], 16)
                body += self.rfile.read(n)
                self.rfile.readline()
                if n == 0:
                    return body
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def send(self, status, body, ctype="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_api(self, method):
        url = urlsplit(self.path)
        q = parse_qs(url.query, keep_blank_values=True)
        body = self.read_body()
        ctype = self.headers.get("Content-Type", "")
        params = {}
        if "x-www-form-urlencoded" in ctype:
            params = {k: v[0] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}
        try:
            with LOCK:
                status, out, out_type = self.route(method, url.path.rstrip("/"), q, params, body, ctype)
        except ApiError as e:
            status, out, out_type = e.status, {"message": e.message}, "application/json"
        except ValueError:
            status, out, out_type = 422, {"message": "The given data was invalid."}, "application/json"
        self.send(status, out, out_type)

    def route(self, method, path, q, p, body, ctype):
        m = re.fullmatch(r"/uploads/([^/]+)/(small|large)/([^/]+)", path)
        if method == "GET" and m:
            f = os.path.join(OUT, "uploads", *m.groups())
            if not os.path.isfile(f):
                raise ApiError(404, "Not found.")
            return 200, open(f, "rb").read(), "image/png" if f.endswith(".png") else "image/jpeg"
        m = re.fullmatch(r"/invoices/([^/]+)\.pdf", path)
        if method == "GET" and m:
            i = next((i for i in D["invoices"] if i["invoice_number"] == m.group(1)), None)
            if not i:
                raise ApiError(404, "Not found.")
            lines = [D["config"]["application_name"], "Invoice " + i["invoice_number"],
                     "Child: %s %s" % (child(i["child"])["first_name"], child(i["child"])["last_name"]),
                     "Due date: " + i["due_date"], "Total: %s %s" % (i["total"], i["currency"]),
                     "Paid: %s %s" % (i["paid_amount"], i["currency"]), "Status: " + D["payment_statuses"][str(i["status"])]]
            return 200, pdf(lines), "application/pdf"
        key = (method, path)
        if key == ("POST", "/api/auth/login"):
            return self.login(p)
        if key == ("POST", "/api/auth/register"):
            require(p, "code", "name", "email", "username", "mobile", "password", "password_confirmation")
            if p["code"].strip() not in D["invitation_codes"]:
                raise ApiError(422, "The invitation code is invalid.")
            if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", p["email"].strip()):
                raise ApiError(422, "The email must be a valid email address.")
            if len(p["password"]) < 8:
                raise ApiError(422, "The password must be at least 8 characters.")
            if p["password"] != p["password_confirmation"]:
                raise ApiError(422, "The password confirmation does not match.")
            check_unique(p)
            a = {"id": max(x["id"] for x in D["accounts"]) + 1, "type": "parent", "language": "en", "image": "",
                 "job_title": "", "created_at": now(), "children": D["invitation_codes"][p["code"].strip()],
                 "password": p["password"], **{k: p[k].strip() for k in ("name", "email", "username", "mobile")}}
            D["accounts"].append(a)
            return 201, {"data": user_json(a)}, "application/json"
        if key == ("POST", "/api/auth/password/forgot"):
            require(p, "email")
            if not any(a["email"].lower() == p["email"].strip().lower() for a in D["accounts"]):
                raise ApiError(422, "We can't find a user with that e-mail address.")
            return 200, {"message": "We have e-mailed your password reset link!"}, "application/json"
        me = TOKENS.get(self.headers.get("token", ""))
        if not me:
            raise ApiError(401, "Unauthenticated.")
        return 200, self.authed(method, path, q, p, body, ctype, me), "application/json"

    def login(self, p):
        require(p, "username", "password")
        a = next((a for a in D["accounts"] if p["username"].strip().lower() in (a["username"].lower(), a["email"].lower())), None)
        if not a or a["password"] != p["password"]:
            raise ApiError(422, "These credentials do not match our records.")
        if not a.get("token"):
            a["token"] = secrets.token_hex(20)
            TOKENS[a["token"]] = a
        a.update(last_ip=self.client_address[0], last_logged_in_at=now(), push_token=p.get("push_token", ""))
        return 200, {"token": a["token"], "tenant": CODE, "mobile_version": D["config"]["mobile_version"],
                     "data": user_json(a)}, "application/json"

    def authed(self, method, path, q, p, body, ctype, me):
        kids = me.get("children", [])
        get = method == "GET"
        if get and path == "/api/configs":
            return {"data": D["config"]}
        if get and path == "/api/parents/children/all":
            return {"data": {str(c["id"]): "%s %s" % (c["first_name"], c["last_name"]) for c in D["children"] if c["id"] in kids}}
        if get and path == "/api/parents/children":
            return {"data": [child_json(c) for c in D["children"] if c["id"] in kids]}
        m = re.fullmatch(r"/api/parents/children/(\d+)", path)
        if get and m and int(m.group(1)) in kids:
            return child_json(child(m.group(1)))
        if get and path == "/api/parents/activities":
            wanted = {int(v[0]) for k, v in q.items() if k.startswith("child_id") and v[0].isdigit()} or set(kids)
            items = [a for a in D["activities"] if a["child"] in kids and a["child"] in wanted and in_dates(a["date"], q)]
            items.sort(key=lambda a: (a["date"], a["time"]), reverse=True)
            return page([activity_json(a) for a in items], q)
        m = re.fullmatch(r"/api/parents/activities/(\d+)", path)
        if get and m:
            a = find(D["activities"], m.group(1))
            if a["child"] in kids:
                return activity_json(a)
        if get and path == "/api/parents/invoices":
            status = (q.get("payment_status") or [""])[0]
            items = [i for i in D["invoices"] if i["child"] in kids and in_dates(i["due_date"], q)
                     and (not status or str(i["status"]) == status)]
            items.sort(key=lambda i: i["due_date"], reverse=True)
            return page([invoice_json(i) for i in items], q)
        m = re.fullmatch(r"/api/parents/invoices/(\d+)", path)
        if get and m:
            i = find(D["invoices"], m.group(1))
            if i["child"] in kids:
                return invoice_json(i)
        if get and path == "/api/options":
            if (q.get("type") or [""])[0] == "payment_status":
                return [{"id": int(k), "attributes": {"title": v}} for k, v in D["payment_statuses"].items()]
            return []
        if get and path == "/api/notifications":
            items = sorted(D["notifications"], key=lambda n: n["created_at"], reverse=True)
            return page([attrs_json(n, ("title", "content", "created_at", "type", "entity_id")) for n in items], q)
        m = re.fullmatch(r"/api/notifications/(\d+)", path)
        if method == "DELETE" and m:
            D["notifications"].remove(find(D["notifications"], m.group(1)))
            return {"message": "Notification deleted."}
        mine = [x for x in D["messages"] if x["child"] in kids]
        if get and path == "/api/parents/messages":
            items = sorted(mine, key=lambda x: x["replies"][-1]["created_at"], reverse=True)
            return page([message_json(x) for x in items], q)
        m = re.fullmatch(r"/api/parents/messages/(\d+)", path)
        if get and m:
            x = find(mine, m.group(1))
            x["new_replies"] = 0
            return message_json(x)
        if method == "POST" and path == "/api/parents/messages/reply":
            require(p, "message_id", "body")
            x = find(mine, p["message_id"])
            r = {"id": max(r["id"] for r in x["replies"]) + 1, "body": p["body"], "admin": False, "created_at": now()}
            x["replies"].append(r)
            return {"data": {"id": r["id"], "created_at": r["created_at"], "admin_id": None, "body": r["body"]}}
        if method == "POST" and path == "/api/parents/messages":
            require(p, "child_id", "subject", "body")
            if not p["child_id"].isdigit() or int(p["child_id"]) not in kids:
                raise ApiError(422, "The selected child is invalid.")
            new_id = max([x["id"] for x in D["messages"]] + [0]) + 1
            x = {"id": new_id, "child": int(p["child_id"]), "subject": p["subject"], "new_replies": 0,
                 "replies": [{"id": new_id * 100, "body": p["body"], "admin": False, "created_at": now()}]}
            D["messages"].append(x)
            return {"data": message_json(x)}
        if get and path == "/api/events":
            month = int((q.get("month") or [TODAY.month])[0])
            year = int((q.get("year") or [TODAY.year])[0])
            out = {}
            for e in sorted(D["events"], key=lambda e: (e["date"], e["time"])):
                if e["date"].startswith("%04d-%02d-" % (year, month)):
                    out.setdefault(e["date"], []).append(event_json(e))
            return {"data": out}
        m = re.fullmatch(r"/api/events/(\d+)", path)
        if get and m:
            return event_json(find(D["events"], m.group(1)))
        if get and path == "/api/posts":
            items = sorted(D["posts"], key=lambda x: x["created_at"], reverse=True)
            return page([attrs_json(x, ("title", "content", "image", "created_at")) for x in items], q)
        m = re.fullmatch(r"/api/posts/(\d+)", path)
        if get and m:
            return attrs_json(find(D["posts"], m.group(1)), ("title", "content", "image", "created_at"))
        if method == "POST" and path == "/api/profile/edit":
            require(p, "name", "email", "mobile", "username")
            check_unique(p, me)
            me.update({k: p[k].strip() for k in ("name", "email", "mobile", "username")})
            return {"data": {k: me[k] for k in ("name", "email", "mobile", "username")}}
        if method == "POST" and path == "/api/profile/image":
            msg = email.parser.BytesParser(policy=email.policy.default).parsebytes(
                b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
            part = next((x for x in (msg.iter_parts() if msg.is_multipart() else [])
                         if x.get_param("name", header="content-disposition") == "image"), None)
            data = part.get_payload(decode=True) if part else None
            if not data:
                raise ApiError(422, "The image field is required.")
            ext = os.path.splitext(part.get_filename() or "")[1].lower() or ".jpg"
            name = "user%d-%s%s" % (me["id"], secrets.token_hex(4), ext)
            for size in ("small", "large"):
                with open(os.path.join(UPLOADS, size, name), "wb") as f:
                    f.write(data)
            me["image"] = name
            return {"data": {"image": name}}
        raise ApiError(404, "Not found.")


def main():
    write_images()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(OUT, "cert.pem"), os.path.join(OUT, "key.pem"))
    httpd = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    httpd.daemon_threads = True
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    print("serving on https://127.0.0.1:%d, data in %s" % (httpd.server_address[1], OUT), flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main()
