#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin would: unpacks the AARs that
# dependency:copy-dependencies put in target/aars, adds their classes to target/classes, and links
# the app's, Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_ (read
# by Robolectric) and the libraries' R classes (target/generated-sources/r).
# Usage: tools/android-build.sh <target dir> <Capacitor's src/main>
set -euo pipefail
target=$1 capacitor=$2 root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aars packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes"
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  # Debian's aapt predates the <id name=...> form of newer AARs.
  [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
done
# androidx.core refers to android:lStar (API 31), which framework-res (API 29) lacks: a one-attribute
# "android" package supplies it at its real id.
lstar=$target/lstar
mkdir -p "$lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$lstar/res/values/lstar.xml"
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar/lstar.apk"
sources=(-S "$root/src/main/res" -S "$capacitor/res")
for res in "$aars"/*/res; do [ -d "$res" ] && sources+=(-S "$res"); done
mkdir -p "$target/generated-sources/r"
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.getcapacitor.android$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" "${sources[@]}" \
  -A "$capacitor/assets" -I "$framework" -I "$lstar/lstar.apk" -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --custom-package com.getcapacitor.android --extra-packages "$extra"
