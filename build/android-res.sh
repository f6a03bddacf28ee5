#!/usr/bin/env bash
# Joins the support library's AARs (copied to target/aar by maven-dependency-plugin) with the app:
# their classes.jar go into target/classes (test-scope AARs into target/test-classes), and Debian's
# aapt links their res/ with src/main/res into R sources and target/resources.ap_, which
# Robolectric reads through test_config.properties.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x"
mkdir -p "$t/aar-x"
res=()
packages=()
for scope in compile runtime test; do
  [ -d "$t/aar/$scope" ] || continue
  out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  mkdir -p "$out"
  for aar in "$t/aar/$scope"/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ "$scope" = test ] || packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  done
done
rm -f "$t/classes/META-INF/MANIFEST.MF" "$t/test-classes/META-INF/MANIFEST.MF"

mkdir -p "$t/generated-sources/aapt"
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
  --auto-add-overlay --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$t/generated-sources/aapt" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=org.garratix.app
PROPS
