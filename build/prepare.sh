#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to $1/aars: their classes go into target/classes (the support library
# ships inside the app, as in an apk; the test-only androidx ones into target/test-classes), their res/ to
# Debian's aapt, which makes R for the app and each library package and the resource apk that Robolectric loads.
set -euo pipefail
mkdir -p "$1"; out=$(cd "$1" && pwd)
target=$(dirname "$out")
base=$(cd "$(dirname "$0")/.." && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/unpacked" "$out/gen" "$out/test-config"
mkdir -p "$out/unpacked" "$out/gen" "$out/test-config/com/android/tools" "$target/classes" "$target/test-classes"
res_args=()
packages=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/unpacked/$name"
  mkdir -p "$dir"
  (cd "$dir" && unzip -qo "$aar")
  dest="$target/classes"
  case "$name" in androidx.test.*) dest="$target/test-classes" ;; esac
  if [ -f "$dir/classes.jar" ]; then (cd "$dest" && unzip -qqo "$dir/classes.jar" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]); fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$fw" -J "$out/gen" -F "$out/resources.ap_"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -n 1)
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=$pkg
PROPS
