#!/usr/bin/env python3
"""Small working replacement for the app's backend (RetrofitClient's BASE_URL), Python 3 standard library only.

It answers the app's four calls from data.json beside it (read on every request, so it can be edited while running):
  GET /places                      every restaurant
  GET /places?lat=&lng=&plato=     the restaurants serving that dish within RADIUS_KM of the point, nearest first
  GET /orders/{id}                 an order, 404 when unknown
  GET /mototaxi/{id}/ubicacion     a mototaxi's position, 404 when unknown
and serves the menu images from menus/ (plain placeholders of one colour). A restaurant's imagemenu is stored
relative and sent as an absolute URL built from the request's Host.

Usage: python3 stubs/backend.py PORT
"""
import json, math, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
RADIUS_KM = 5.0


def distance_km(lat1, lon1, lat2, lon2):
    """Great-circle (haversine) distance on a sphere of the Earth's mean radius."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 2 * 6371.0 * math.asin(math.sqrt(a))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        parts = [p for p in url.path.split('/') if p]
        with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
            data = json.load(f)
        if parts == ['places']:
            self.send_json(self.places(data['places'], parse_qs(url.query)))
        elif len(parts) == 2 and parts[0] == 'orders':
            self.send_json(data['orders'].get(parts[1]))
        elif len(parts) == 3 and parts[0] == 'mototaxi' and parts[2] == 'ubicacion':
            self.send_json(data['mototaxis'].get(parts[1]))
        elif len(parts) == 2 and parts[0] == 'menus' and os.path.isfile(os.path.join(HERE, 'menus', parts[1])):
            with open(os.path.join(HERE, 'menus', parts[1]), 'rb') as f:
                self.send(200, 'image/png', f.read())
        else:
            self.send_json(None)

    def places(self, places, query):
        if {'lat', 'lng', 'plato'} <= query.keys():
            lat, lng, plato = float(query['lat'][0]), float(query['lng'][0]), query['plato'][0]
            near = [(distance_km(lat, lng, p['coordinates']['latitude'], p['coordinates']['longitude']), p)
                    for p in places if plato in p['dishes']]
            places = [p for d, p in sorted(near, key=lambda n: n[0]) if d <= RADIUS_KM]
        base = 'http://%s/' % self.headers.get('Host')
        return [dict(p, imagemenu=base + p['imagemenu'] if p['imagemenu'] else None) for p in places]

    def send_json(self, value):
        if value is None:
            self.send(404, 'application/json', b'{"error": "not found"}')
        else:
            self.send(200, 'application/json; charset=utf-8', json.dumps(value, ensure_ascii=False).encode('utf-8'))

    def send(self, status, content_type, body):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print('backend on http://127.0.0.1:%d/' % port, flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
