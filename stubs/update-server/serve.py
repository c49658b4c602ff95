#!/usr/bin/env python3
"""Stand-in for the update server (the app's real download host is not reachable here).

Builds an update APK of this app with Debian's aapt from the app's own manifest, resources and
assets, with a versionCode one above the app's, writes release.json with that APK's true size and
sha256, and serves both on 127.0.0.1. Run it from the project's root:

    python3 stubs/update-server/serve.py [port]      (port 8765 unless given)

and start the app with -Dreh.updates.origin=http://127.0.0.1:<port>/ (the tests do so).
"""
import functools, hashlib, http.server, json, os, re, subprocess, sys

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
out = os.path.join("target", "update-server")
os.makedirs(out, exist_ok=True)
text = open("src/main/AndroidManifest.xml").read()
code = int(re.search(r'android:versionCode="(\d+)"', text).group(1)) + 1
name = f"{code}.0"
apk = f"REH-Challenge-{name}.apk"
manifest = os.path.join(out, "AndroidManifest.xml")
with open(manifest, "w") as update:
    update.write(re.sub(r'android:versionName="[^"]*"', f'android:versionName="{name}"', re.sub(r'android:versionCode="\d+"', f'android:versionCode="{code}"', text)))
subprocess.run(["aapt", "package", "-f", "-M", manifest, "-S", "src/main/res", "-A", "src/main/assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", os.path.join(out, apk)], check=True)
data = open(os.path.join(out, apk), "rb").read()
with open(os.path.join(out, "release.json"), "w") as release:
    json.dump({"versionCode": code, "versionName": name, "apk": apk, "bytes": len(data),
               "sha256": hashlib.sha256(data).hexdigest(), "notes": "A newer build of REH Challenge."}, release)
server = http.server.ThreadingHTTPServer(("127.0.0.1", port), functools.partial(http.server.SimpleHTTPRequestHandler, directory=out))
print(f"Serving release.json and {apk} on http://127.0.0.1:{port}/", flush=True)
server.serve_forever()
