#!/usr/bin/env python3
"""Stand-in for Open-Meteo's forecast API: GET /v1/forecast?latitude=a,b&longitude=x,y&current=f1,f2
answers with a JSON array, one object a coordinate pair, its "current" holding the asked fields.
The values are invented: worked out from the coordinates and the clock, not a real forecast.
Usage: weather.py [PORT]   (default 8090)
"""
import json
import math
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CODES = [0, 1, 2, 3, 45, 61, 71, 80, 95]


def current(lat, lon, fields, now):
    hours = now / 3600
    temperature = 20 * math.sin(hours / 24 * 2 * math.pi + lat) - (lat - 50)
    values = {
        "temperature_2m": round(temperature, 1),
        "relative_humidity_2m": round(60 + 30 * math.sin(lon + hours), 0),
        "apparent_temperature": round(temperature - 2 - abs(math.cos(lon)) * 3, 1),
        "weather_code": CODES[int(lat * 10 + lon * 10 + hours) % len(CODES)],
        "wind_speed_10m": round(3 + 4 * abs(math.sin(lat * lon + hours)), 1),
    }
    result = {"time": time.strftime("%Y-%m-%dT%H:%M", time.gmtime(now)), "interval": 900}
    result.update({field: values[field] for field in fields if field in values})
    return result


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path.rstrip("/") != "/v1/forecast" or "latitude" not in query or "longitude" not in query:
            self.send_error(400)
            return
        lats = [float(v) for v in query["latitude"][0].split(",")]
        lons = [float(v) for v in query["longitude"][0].split(",")]
        fields = query.get("current", [""])[0].split(",")
        now = time.time()
        body = json.dumps([{"latitude": lat, "longitude": lon, "current": current(lat, lon, fields, now)}
                           for lat, lon in zip(lats, lons)]).encode()
        print("weather: %d places" % len(lats), flush=True)
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8090), Handler).serve_forever()
