#!/usr/bin/env bash
# As the Android Gradle plugin would: each AAR's classes into target/classes, the assets merged, and all resources
# linked into one table by Debian's aapt, with the R classes that Capacitor and the AARs read.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar target/gen target/assets target/tmp
mkdir -p target/classes target/gen target/tmp target/aar
cp -r src/main/assets target/assets
cp $cap/assets/native-bridge.js target/assets/
res=(-S src/main/res -S $cap/res) packages=()
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d target/classes; done
  [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
  [ ! -s "$dir/R.txt" ] || packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
# Debian's aapt (framework API 29) reads neither <id name="..."/> nor the API 31 attribute android:lStar.
sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
  -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' target/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A target/assets -F target/app.apk -J target/gen --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
