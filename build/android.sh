#!/usr/bin/env bash
# Called by Maven (generate-sources). Maven puts no AAR on a class path, so this unpacks each
# AAR's classes.jar (the app's into target/classes, test-only ones into target/test-classes), then
# links src/main/res with every AAR's res/ through Debian's aapt into R.java files and
# target/resources.apk, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
GEN="$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$GEN/com/jalderen/myserials"
RES=(-S src/main/res)
PKGS=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/x/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  out="$T/test-classes"
  if [ -e "$T/aar/main/$name.aar" ]; then
    out="$T/classes"
    [ -d "$dir/res" ] && RES+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${RES[@]}" -J "$GEN" \
  --custom-package com.jalderen.myserials --extra-packages "$EXTRA" -F "$T/resources.apk"
# src/main/java already holds the app's Manifest class.
rm -f "$GEN/com/jalderen/myserials/Manifest.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.jalderen.myserials
PROPS
