#!/bin/bash
# Makes R.java and the resource package (res and assets of src/main, test and example assets) with Debian's aapt.
set -e
base=$1; target=$2; framework=$3
args=(-S "$base/src/main/res" -A "$base/src/main/assets")
[ -d "$base/src/test/assets" ] && args+=(-A "$base/src/test/assets")
[ -d "$base/example/assets" ] && args+=(-A "$base/example/assets")
[ -d "$target/viewpagerindicator/res" ] && args+=(-S "$target/viewpagerindicator/res" --extra-packages com.viewpagerindicator)
mkdir -p "$target/generated-sources/r" "$target/res"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  -I "$framework" -F "$target/res/resources.ap_"
