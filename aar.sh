#!/usr/bin/env bash
# Build step that Maven runs (pom.xml, generate-sources) once it has copied the AARs to target/aar:
# puts their classes on the compile and test class paths (target/classes), and merges their
# resources with the app's into target/vault.ap_, the resource apk that Robolectric loads
# (src/test/resources/com/android/tools/test_config.properties), with Debian's aapt v1.
set -e
cd target
rm -rf aar/x r && mkdir -p aar/x classes r
res=(-S ../src/main/res); pkgs=()
for a in aar/*.aar; do
  d=aar/x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
# aapt v1 predates two forms that the AARs use: the <id> tag, and android:lStar (API 31), which
# becomes an app attribute under the same R name, left unset as on older Android.
sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' aar/x/*/res/values/*.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F vault.ap_ -J r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R is src/main/java/com/mo/vault/R.java, whose ids res/values/public.xml pins.
rm r/com/mo/vault/R.java
javac -nowarn -d classes $(find r -name R.java)
