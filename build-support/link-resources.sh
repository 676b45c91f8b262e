#!/usr/bin/env bash
# Build step (generate-sources): puts the classes of each AAR that Maven copied under
# target/aars on the class path (target/classes, or target/test-classes for test-only AARs),
# then links the app's res/ with every library's res/ in one aapt run, which writes R.java for
# the app and each library package and the compiled resources (target/resources.ap_) that
# Robolectric loads.
set -euo pipefail
target=$1
framework=$2
top=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aars/unpacked
gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for aar in "$target"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$unpacked/$name
  classes=$target/test-classes
  [ -f "$target/aars/main/$name.aar" ] && classes=$target/classes
  mkdir -p "$dest"
  unzip -q -o "$aar" -d "$dest"
  for jar in "$dest"/classes.jar "$dest"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ "$classes" = "$target/classes" ] && [ -d "$dest/res" ] && [ -n "$(find "$dest/res" -type f | head -n 1)" ]; then
    res_args+=(-S "$dest/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -I "$framework" \
  -J "$gen" -F "$target/resources.ap_" \
  -S "$top/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra"
