#!/bin/bash
# Makes R.java and the resource package (res + assets of every part) with Debian's aapt.
set -e
base=$1; target=$2; framework=$3
args=()
for part in src 004_bigfishscenepack/src; do
  [ -d "$base/$part/main/res" ] && args+=(-S "$base/$part/main/res")
  [ -d "$base/$part/main/assets" ] && args+=(-A "$base/$part/main/assets")
done
[ -d "$base/src/test/assets" ] && args+=(-A "$base/src/test/assets")
[ -d "$base/example/assets" ] && args+=(-A "$base/example/assets")
[ -d "$target/viewpagerindicator/res" ] && args+=(-S "$target/viewpagerindicator/res" --extra-packages com.viewpagerindicator)
mkdir -p "$target/generated-sources/r" "$target/res"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  -I "$framework" -F "$target/res/resources.ap_"
