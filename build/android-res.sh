#!/usr/bin/env bash
# Build step called by the pom: Maven puts no AAR on a class path, so this unpacks the AARs it
# copied into <target>/aar, puts their classes into <target>/classes, and runs aapt once over the
# app's res and theirs, giving R sources and the resource apk that Robolectric loads.
set -euo pipefail
target=$1 framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
manifest=$root/src/main/AndroidManifest.xml
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=() packages=()
[ -d "$root/src/main/res" ] && res+=(-S "$root/src/main/res")
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'; fi
    # Debian's aapt does not take <id name="x"/> in values files.
    if [ -d "$dir/res" ]; then
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g'
    fi
  fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); fi
done
[ -f "$manifest" ] || exit 0
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" "${res[@]}" "${assets[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_merged_assets=$root/src/main/assets
PROPS
