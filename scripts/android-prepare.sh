#!/bin/bash
# Puts the classes of the support-library AARs on the class path and makes R with Debian's aapt.
# Run by exec-maven-plugin at generate-sources, after maven-dependency-plugin copied the AARs
# into target/aar/<scope>/.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-unpacked

res_args=()
packages=()
for aar in $T/aar/*/*.aar; do
  [ -e "$aar" ] || continue
  scope=$(basename "$(dirname "$aar")")
  dir=$T/aar-unpacked/$scope/$(basename "$aar" .aar)
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    out=$T/classes
    [ "$scope" = test ] && out=$T/test-classes
    [ -f "$dir/classes.jar" ] && { unzip -qq -o "$dir/classes.jar" -d $out -x 'META-INF/*' || [ $? -eq 11 ]; }  # 11: only META-INF inside
    touch "$dir"
  fi
  if [ "$scope" != test ]; then
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

# aapt again only when the manifest, a resource or an AAR changed
stamp=$T/resources.ap_
if [ -f $stamp ] && [ -z "$(find src/main/AndroidManifest.xml src/main/res $T/aar -newer $stamp 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK --extra-packages "$extra" \
  -J $T/generated-sources/r -F $stamp
