#!/usr/bin/env bash
# Lays out, on this machine (as root), the device paths that the app's code names:
#   /system/fonts/Roboto-Regular.ttf (text watermark font): a copy of DejaVuSans.ttf
#   /data/user/0/com.dalvorix.vidux/cache/rnnn_model.rnnn (denoise model): the app's asset
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
install -D -m 644 /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf /system/fonts/Roboto-Regular.ttf
install -D -m 644 "$here/../src/main/assets/rnnn_model.rnnn" /data/user/0/com.dalvorix.vidux/cache/rnnn_model.rnnn
