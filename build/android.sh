#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library AARs,
# makes R and the resource apk with aapt, Java from the .aidl files with aidl,
# and the properties file through which Robolectric finds the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r $T/generated-sources/aidl
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-sources/aidl
res=() pkgs=()
for f in $T/aars/*.aar; do
  [ -e "$f" ] || continue
  n=$(basename "$f" .aar); d=$T/aar/$n
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for f in $T/test-aars/*.aar; do
  [ -e "$f" ] || continue
  d=$T/aar/test-$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-classes -x 'META-INF/*'
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" ${extra:+--extra-packages "$extra"} \
  -J $T/generated-sources/r -F $T/c5music.ap_
# src/main/java holds com.galdador.c5music.Manifest already
rm -f $T/generated-sources/r/com/galdador/c5music/Manifest.java
aidl_files=$(find src/main/aidl stubs -name '*.aidl' 2>/dev/null | xargs -r grep -L '^ *parcelable ' || true)
for a in $aidl_files; do
  aidl --lang=java -Isrc/main/aidl -Istubs -o$T/generated-sources/aidl "$a"
done
root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/c5music.ap_
android_custom_package=com.galdador.c5music
P
