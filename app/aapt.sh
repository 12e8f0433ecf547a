#!/usr/bin/env bash
# Makes R for the app and for every library package, and the resource apk that Robolectric
# loads, with Debian's aapt (v1) against Debian's framework-res.apk. Run by app/pom.xml.
set -euo pipefail
app=$(cd "$(dirname "$0")" && pwd)
root=$app/..
target=$app/target
res=(-S "$root/src/main/res")
pkgs=()
for d in "$root"/aars/target/aar/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt v1 rejects <id name=.../>, which savedstate and lifecycle use.
    { grep -rl "<id name=" "$d/res" || true; } | xargs -r sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g'
    res+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=jp.omni7.sevennet_br
PROPS
