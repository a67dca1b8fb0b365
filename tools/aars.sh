#!/usr/bin/env bash
# Unpacks the androidx AARs onto the class path and builds the resources with Debian's aapt:
# R classes for every AAR package, the resource apk and the manifest that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/gen" && mkdir -p "$T/aar/x" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"

pakete=()
resdirs=()
testanwendung=""
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  if [[ "$aar" == "$T/aar/test/"* && -f "$T/aar/main/$name.aar" ]]; then continue; fi
  ziel="$T/classes"; [[ "$aar" == "$T/aar/test/"* ]] && ziel="$T/test-classes"
  x="$T/aar/x/$name"
  unzip -qo "$aar" -d "$x"
  if [ -f "$x/classes.jar" ]; then unzip -qo "$x/classes.jar" -d "$ziel"; fi
  for j in "$x"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$ziel"; fi; done
  pakete+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  if [ -d "$x/res" ]; then
    # aapt v1 knows neither <id name=".."/> in values files nor android:lStar (API 31).
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    find "$x/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
    resdirs+=(-S "$x/res")
  fi
  # Test AARs' activities (ui-test-manifest's ComponentActivity) go into the manifest tests read.
  if [[ "$aar" == "$T/aar/test/"* ]]; then
    testanwendung+=$(sed -n '/<application/,/<\/application>/p' "$x/AndroidManifest.xml" | sed '1d;$d' | grep -v '<application' || true)
  fi
done

# aapt (Android 10) rejects values newer than API 29; it gets a copy without them.
mkdir -p "$T/aapt"
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
extra=$(printf '%s\n' "${pakete[@]}" | sort -u | grep -v '^$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt/AndroidManifest.xml" -I "$FRAMEWORK" -S src/main/res "${resdirs[@]}" \
  -J "$T/gen" --extra-packages "$extra" -F "$T/resources.ap_"

# The app keeps its hand-written R.java; every id in it must be the one aapt gave.
eigen="$T/gen/de/cyvavel/hrdkalender/R.java"
grep -o 'int [A-Za-z_]* *= *0x[0-9a-f]*' src/main/java/de/cyvavel/hrdkalender/R.java | tr -d ' ' | while read -r z; do
  n=${z%%=*}; n=${n#int}; v=${z#*=}
  grep -q "int $n=$v;" "$eigen" || { echo "R.java: $n=$v weicht von aapt ab" >&2; exit 1; }
done
rm "$eigen"
find "$T/gen" -name R.java > "$T/aapt/r-dateien"
javac -nowarn -d "$T/classes" @"$T/aapt/r-dateien"

# Robolectric: the app's manifest with the test activities, the resource apk, the package.
mkdir -p "$T/aapt/test"
awk -v extra="$testanwendung" '/<\/application>/{print extra} {print}' src/main/AndroidManifest.xml > "$T/aapt/test/AndroidManifest.xml"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/$T/aapt/test/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=de.cyvavel.hrdkalender
EOT
