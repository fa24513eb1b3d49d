#!/usr/bin/env bash
# Makes what the update and dictation examples fetch (APKs made with aapt, a dictation model, a
# WAV recording) in a folder, and serves it on this machine's loopback, port 8765, until stopped.
set -euo pipefail
dir=${1:-/tmp/reminders-serve}
mkdir -p "$dir/m"
apk() { # package versionCode file
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="%s" android:versionName="1.%s" />\n' "$1" "$2" "$2" > "$dir/m/AndroidManifest.xml"
  aapt package -f -M "$dir/m/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$dir/$3"
}
apk com.example.reminders 5 app-5.apk
apk com.example.reminders 6 app-6.apk
apk org.other.app 7 other-7.apk
python3 - "$dir" <<'PY'
import math, struct, sys
d = sys.argv[1]
open(f"{d}/tokens.txt", "w").write("hello\nworld\nmilk\nbread\ncall\nmom\n")
open(f"{d}/model.bin", "wb").write(bytes(i * 7 % 251 for i in range(300000)))
rate = 16000
tone = lambda f, s: [int(8000 * math.sin(2 * math.pi * f * i / rate)) for i in range(int(rate * s))]
quiet = lambda s: [0] * int(rate * s)
pcm = b"".join(struct.pack("<h", x) for x in quiet(0.2) + tone(300, 0.4) + quiet(0.4) + tone(900, 0.4) + quiet(0.5))
header = b"RIFF" + struct.pack("<I", 36 + len(pcm)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16) + b"data" + struct.pack("<I", len(pcm))
open(f"{d}/speech.wav", "wb").write(header + pcm)
PY
cd "$dir" && sha256sum tokens.txt model.bin && exec python3 -m http.server 8765 --bind 127.0.0.1
