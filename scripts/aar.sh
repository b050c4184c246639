#!/usr/bin/env bash
# Run by Maven in generate-sources, after copy-dependencies: unpacks the AARs in target/aar/{main,test} onto the
# class paths and builds the resource table (target/resources.ap_) and the library R classes with aapt 1.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $FW ]; then
  [ "$(id -u)" = 0 ] || { echo "aar.sh: needs aapt, unzip and $FW: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip
fi

unjar() { # a jar's files, all but its MANIFEST.MF; unzip exits 11 for a jar that holds only that
  unzip -qo "$1" -x META-INF/MANIFEST.MF -d "$2" 2>/dev/null || { r=$?; [ $r = 11 ] || { echo "aar.sh: unzip $1: exit $r" >&2; exit $r; }; }
}

for f in $T/aar/main/*.aar; do rm -f "$T/aar/test/${f##*/}"; done # test scope copies the compile AARs too
rm -rf $T/aar-x $T/aar-res $T/generated-sources/aapt $T/resources.ap_
mkdir -p $T/aar-x $T/aar-res $T/generated-sources/aapt $T/classes $T/test-classes
pkgs=() res=()
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  n=$(basename "$aar" .aar) x=$T/aar-x/$n
  out=$T/classes; [[ $aar == $T/aar/test/* ]] && out=$T/test-classes
  unzip -qo "$aar" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do [ ! -f "$j" ] || unjar "$j" $out; done
  pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -n "$(ls -A "$x/res" 2>/dev/null)" ]; then
    cp -r "$x/res" $T/aar-res/$n
    res+=(-S $T/aar-res/$n)
  fi
done

# aapt 1 and the API 29 framework: <id/> as <item type="id"/>; android:lStar (API 31) made local or dropped.
find $T/aar-res -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
  -e 's#<item name="android:lStar">[^<]*</item>##g; s# android:lStar="[^"]*"##g' {} +

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FW -J $T/generated-sources/aapt --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  --output-text-symbols $T -F $T/resources.ap_
rm -rf $T/generated-sources/aapt/vn/galbenex/manager/staging # the app's R is src/main/java/.../local/R.java
