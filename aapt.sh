#!/bin/bash
# Compiles resources with Debian's aapt: R.java for the app and every AAR package, a resource APK
# for Robolectric, and puts each AAR's classes on the class path (target/classes).
# Usage: aapt.sh <basedir> <builddir> [extra R package...]   (AARs copied to <builddir>/aar/ by maven-dependency-plugin)
set -euo pipefail
base=$1 out=$2; shift 2
gen=$out/generated-sources/r
rm -rf "$gen" "$out/aar-x" && mkdir -p "$gen" "$out/aar-x" "$out/classes" "$out/test-classes/com/android/tools"
res=() assets=() pkgs=("$@")
[ -d "$base/src/main/assets" ] && assets+=(-A "$base/src/main/assets")
for f in "$out"/aar/*.aar; do
  d=$out/aar-x/$(basename "$f" .aar)/
  unzip -q "$f" -d "$d"
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out/classes" 2>/dev/null || [ $? = 1 ]; fi # 1: a warning (empty jar)
  done
  if [ -d "$d"res ]; then
    # aapt 1 does not know the <id name="x"/> shorthand of newer AARs
    find "$d"res -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d"res)
  fi
  [ -d "$d"assets ] && assets+=(-A "$d"assets)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
done
rm "$out"/aar/*.aar # copied afresh by each build, so a changed version leaves no stale AAR behind
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$gen" -F "$out/resources.apk"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS
