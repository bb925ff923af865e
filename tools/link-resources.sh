#!/usr/bin/env bash
# Build step (run by exec-maven-plugin at generate-sources): puts the AARs' classes on the class
# path, links the app's and the AARs' resources with Debian's aapt into target/app.ap_, writes the
# AARs' R classes, and points Robolectric at the linked apk.
set -euo pipefail
T=target; GEN=$T/generated-sources/r
mkdir -p $T/aar $T/classes $GEN $T/test-classes/com/android/tools
res=(); pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
    # aapt v1 rejects <id name="..."/> in values files
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_ -J $GEN \
  ${extra:+--extra-packages $extra}
rm -f $GEN/com/galvoza/app/R.java
echo "android_resource_apk=$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
