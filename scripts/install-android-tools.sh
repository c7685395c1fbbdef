#!/usr/bin/env bash
# One-time machine setup (CI runs as root on a fresh Debian 12 machine).
# Debian's aapt is aapt v1 from Android 10; framework-res.apk is API 29.
# tesseract (+ English and French data) serves the OCR stand-in in stubs/ through tess4j.
set -euo pipefail
if command -v aapt >/dev/null 2>&1 && [ -f /usr/share/android-framework-res/framework-res.apk ] && command -v unzip >/dev/null 2>&1 \
   && [ -f /usr/share/tesseract-ocr/5/tessdata/fra.traineddata ] && ls /usr/lib/*/libtesseract.so >/dev/null 2>&1; then
  exit 0
fi
SUDO=""; [ "$(id -u)" -ne 0 ] && SUDO=sudo
$SUDO apt-get update -qq
DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq aapt android-framework-res unzip \
  tesseract-ocr tesseract-ocr-eng tesseract-ocr-fra libtesseract-dev >/dev/null
