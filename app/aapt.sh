#!/usr/bin/env bash
# Links the app's manifest and res/ with the res of every AAR that libs/explode.sh unpacked: writes the
# R classes (the app's and each AAR package's that has resources) to target/generated-sources/r, and
# the resource package that Robolectric loads to target/app.ap_.
set -euo pipefail
cd "$(dirname "$0")"
libs=../libs/target
res=(-S ../src/main/res)
packages=()
for dir in "$libs"/exploded/*; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(grep -o -m1 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -S "$libs/ids" \
    -J target/generated-sources/r -F target/app.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
