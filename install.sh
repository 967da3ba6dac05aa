#!/usr/bin/env bash
# Installs what the build calls: Debian's aapt, the framework-res.apk that it links against, and unzip.
set -euo pipefail
sudo=""
[ "$(id -u)" = 0 ] || sudo=sudo
$sudo apt-get update
$sudo apt-get install -y --no-install-recommends aapt android-framework-res unzip
