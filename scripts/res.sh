#!/usr/bin/env bash
# Unpacks the AARs onto the class paths, links the app's and the AARs' resources with aapt 1,
# compiles the R classes into target/classes and writes Robolectric's test_config.properties.
set -euo pipefail
pkg=com.mellatix.displaypolposhtml
T=$PWD/target W=$PWD/target/aapt
cfg=$T/test-classes/com/android/tools/test_config.properties
[ -f "$cfg" ] && [ -z "$(find pom.xml scripts src/main/AndroidManifest.xml src/main/res $T/aars-*.txt -newer "$cfg" | head -1)" ] && exit 0
rm -rf "$W" && mkdir -p "$W/ids/values" "$W/gen" "$T/classes" "$(dirname "$cfg")"
res=(-S src/main/res -S "$W/ids") extra=()
unpack() { # $1 AAR list, $2 classes folder, $3 link resources (1/0)
  for a in $(tr ':' ' ' < "$1"); do
    d=$W/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    [ "$3" = 1 ] && [ -f "$d/R.txt" ] || continue
    extra+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    res+=(-S "$d/res")
  done
}
unpack "$T/aars-main.txt" "$T/classes" 1
unpack "$T/aars-test.txt" "$T/test-classes" 0
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res "$W"/*/res 2>/dev/null | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
  echo '</resources>'; } > "$W/ids/values/ids.xml"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J "$W/gen" -F "$W/resources.apk"
find "$W/gen" -name '*.java' > "$W/sources.txt"
javac -J-Xmx2g -nowarn --release 17 -encoding UTF-8 -d "$T/classes" @"$W/sources.txt"
cat > "$cfg" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$W/resources.apk
android_custom_package=$pkg
CFG
