# Stands in for the app's web server (fbmanager, fbmanager2, birthday) and for Facebook's Graph API
# with its sign-in, on one port, from the data in data.json beside it. Usage: server.py [port]
# An album's optional "count" is the photo count the server gives, more than the photos listed.
import json, os, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

data = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")))
users = data["users"]
albums = {a["id"]: a for u in users.values() for a in u["albums"]}
photos = {p for a in albums.values() for p in a["photos"]}
sessions, uploads = {}, []


def png(key, width, height):
	# A check pattern in a colour taken from the key.
	seed = zlib.crc32(key.encode())
	colour = bytes([seed & 255, (seed >> 8) & 255, (seed >> 16) & 255])
	rows = b"".join(b"\0" + b"".join(colour if (x // 20 + y // 20) % 2 else b"\xff\xff\xff" for x in range(width))
		for y in range(height))
	chunk = lambda kind, body: struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
	return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
		+ chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def pairs(*items):
	return "".join("%s:%s#" % (k, str(v).replace("#", " ")) for k, v in items)


class Handler(BaseHTTPRequestHandler):
	def answer(self, body, status=200, kind="text/plain"):
		body = body if isinstance(body, bytes) else body.encode()
		self.send_response(status)
		self.send_header("Content-Type", kind)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_POST(self):
		self.rfile.read(int(self.headers.get("Content-Length", 0)))
		self.do_GET()

	def do_GET(self):
		url = urlsplit(self.path)
		query = {k: v[0] for k, v in parse_qs(url.query).items()}
		uid = query.get("uid")
		token_user = next((i for i, u in users.items() if u["token"] in (query.get("token"), query.get("access_token"))), None)
		user = sessions.get(uid)
		path = url.path
		if path == "/fbmanager2/login.php":
			sessions[uid] = query.get("user", "1")
			return self.answer("<html><body>Signed in as %s</body></html>" % users[sessions[uid]]["name"], kind="text/html")
		if path == "/birthday/update_new.php":
			return self.answer("<html><body>%s new friends to sync</body></html>" % uid, kind="text/html")
		if path.startswith("/img/"):
			key = path[5:-4]
			return self.answer(png(key, 480, 360) if key in photos else png(key, 60, 60), kind="image/png")
		if path == "/fbmanager2/login_check.php":
			return self.answer(pairs(("login", 1), ("fb_user_id", user), ("fb_user_token", users[user]["token"])) if user else "login:0#")
		if path == "/fbmanager2/check_update.php":
			return self.answer(pairs(("update", 1 if user and users[user]["albums_changed"] else 0)))
		if path == "/birthday/update_check.php":
			return self.answer(pairs(("update", users[user]["new_friends"] if user else 0)))
		if path == "/fbmanager2/response.php":
			if not user:
				return self.answer("login:0#")
			own = users[user]["albums"]
			items = [("login", 1), ("length", len(own)), ("id", user), ("name", users[user]["name"]), ("token", users[user]["token"])]
			for i, a in enumerate(own):
				items += [("album_id%d" % i, a["id"]), ("album_name%d" % i, a["name"]),
					("album_image_count%d" % i, a.get("count", len(a["photos"])) or "zero"), ("album_cover_id%d" % i, a["cover"]),
					("album_type%d" % i, a["type"])]
			return self.answer(pairs(*items))
		if path == "/fbmanager2/friends.php":
			if not user:
				return self.answer("login:0#")
			friends = users[user]["friends"]
			items = [("login", 1), ("length", len(friends))]
			for i, f in enumerate(friends):
				items += [("frd_id%d" % i, f), ("frd_name%d" % i, users[f]["name"])]
			return self.answer(pairs(*items))
		if not token_user:
			return self.answer('{"error":{"message":"Invalid OAuth access token."}}', 400, "application/json")
		photo = query.get("photo_id")
		if path == "/fbmanager/jsonres.php":
			likes, comments = data["likes"].get(photo, []), data["comments"].get(photo, [])
			items = [("like_length", len(likes))]
			for i, u in enumerate(likes):
				items += [("like_name%d" % i, users[u]["name"]), ("like_id%d" % i, u)]
			items.append(("comment_length", len(comments)))
			for i, (u, message) in enumerate(comments):
				items += [("comment_msg%d" % i, message), ("comment_id%d" % i, u), ("comment_name%d" % i, users[u]["name"])]
			return self.answer(pairs(*items))
		if path == "/fbmanager/like.php":
			data["likes"].setdefault(photo, []).append(token_user)
			return self.answer("ok")
		if path == "/fbmanager/comment.php":
			data["comments"].setdefault(photo, []).append([token_user, query.get("message", "")])
			return self.answer("ok")
		if path == "/fbmanager/upload.php":
			uploads.append((token_user, uid))
			return self.answer("ok")
		image = "http://%s/img/%%s.png" % self.headers["Host"]
		node = path[len("/graph/"):]
		if node.endswith("/photos") and node[:-7] in albums:
			return self.answer(json.dumps({"data": [{"id": p, "source": image % p} for p in albums[node[:-7]]["photos"]]}))
		if node in photos:
			return self.answer(json.dumps({"picture": image % node}))
		if node in users:
			return self.answer(json.dumps({"picture": {"data": {"url": image % ("user" + node)}}}))
		self.answer('{"error":{"message":"Unknown path"}}', 404, "application/json")


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
