#!/usr/bin/env python3
"""STAND-IN for the KPS verification server, which can't be had here. Not the real service.

Answers POST /api/tc_dogrulama/verify as KPSApiService reads it, checking the fields against a
small made-up registry (CSV: tcno;ad;soyad;dogum_tarihi;seri_no). Listens on 127.0.0.1 only.

    python3 stubs/kps_server.py PORT API_KEY REGISTRY_CSV
"""
import csv
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

FIELDS = ("tcno", "ad", "soyad", "dogum_tarihi", "seri_no")


def check(body):
    """Returns the errors object: field -> text, empty when the request is well formed."""
    errors = {f: "zorunlu alan" for f in FIELDS if not str(body.get(f) or "").strip()}
    if "tcno" not in errors and not re.fullmatch(r"\d{11}", str(body["tcno"])):
        errors["tcno"] = "11 haneli olmalı"
    if "dogum_tarihi" not in errors and not re.fullmatch(r"\d{4}-\d{2}-\d{2}", str(body["dogum_tarihi"])):
        errors["dogum_tarihi"] = "yyyy-MM-dd olmalı"
    return errors


def matches(row, body):
    return (all(row[f] == str(body[f]) for f in ("tcno", "dogum_tarihi", "seri_no"))
            and all(row[f].casefold() == str(body[f]).casefold() for f in ("ad", "soyad")))


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path.rstrip("/") != "/api/tc_dogrulama/verify":
            return self.answer(404, {"success": False, "message": "Bulunamadı"})
        if self.headers.get("Authorization") != "Bearer " + self.server.api_key:
            return self.answer(401, {"success": False, "message": "Geçersiz API anahtarı"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8"))
            if not isinstance(body, dict):
                raise ValueError("not an object")
        except ValueError:
            return self.answer(400, {"success": False, "message": "İstek JSON değil"})
        print("istek:", {f: body.get(f) for f in FIELDS + ("cinsiyet", "anne_adi", "baba_adi", "ref_id")},
              "kimlik_on:", len(body.get("kimlik_on") or ""), "kimlik_arka:", len(body.get("kimlik_arka") or ""),
              flush=True)
        errors = check(body)
        if errors:
            return self.answer(422, {"success": False, "message": "Eksik veya hatalı alanlar", "errors": errors})
        verified = any(matches(row, body) for row in self.server.registry)
        self.answer(200, {"success": True, "verified": verified,
                          "message": "Kayıt eşleşti" if verified else "Kayıt bulunamadı"})


def main():
    port, api_key, registry_csv = int(sys.argv[1]), sys.argv[2], sys.argv[3]
    server = HTTPServer(("127.0.0.1", port), Handler)
    server.api_key = api_key
    with open(registry_csv, encoding="utf-8", newline="") as f:
        server.registry = list(csv.DictReader(f, delimiter=";"))
    print(f"KPS stand-in on http://127.0.0.1:{server.server_port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
