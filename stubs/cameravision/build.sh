#!/bin/sh
# Builds the stand-in for the CameraVision engine (camera_vision.c) into <outdir>/libCameraVision.so.
# Needs Debian's libtesseract-dev (and tesseract-ocr-eng for the data).
set -e
OUT="${1:?usage: build.sh <outdir>}"
[ -n "$JAVA_HOME" ] || JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
mkdir -p "$OUT"
OUT="$(cd "$OUT" && pwd)"
cd "$(dirname "$0")"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" camera_vision.c -ltesseract -o "$OUT/libCameraVision.so"
