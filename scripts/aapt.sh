#!/usr/bin/env bash
# Unpacks each AAR, puts its classes in the build's output folder, where the compilers and tests find
# them, and makes the R classes and target/resources.ap_ with Debian's aapt (v1). The app's res
# comes first, so its layouts override Capacitor's; then Capacitor's and each AAR's.
# Usage: aapt.sh AAR_DIR CAPACITOR_MAIN_DIR GEN_DIR CLASSES_DIR
set -euo pipefail
aar=$1 cap=$2 gen=$3 classes=$4
[ -d "$cap" ] || npm ci --ignore-scripts
res=() pkgs=com.getcapacitor.android
for f in "$aar"/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] || unzip -q "$f" -d "$d"
  unzip -o -q "$d/classes.jar" -d "$classes"
  [ -d "$d/res" ] || continue
  # aapt v1 (Android 10) knows neither <id name=.../> nor the API 31 attribute android:lStar.
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' {} +
  res+=(-S "$d/res")
  # The AARs whose classes read their own R class.
  [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" \
  "${res[@]}" -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$pkgs" -F target/resources.ap_
