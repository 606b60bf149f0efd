#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the Android libraries (aar), puts their
# classes into target/classes, compiles the app's, the stand-ins' and the libraries' resources with
# Debian's aapt2 and links them (the app's over the stand-ins' over the libraries'), writes R for
# com.solderex and every library package, and tells Robolectric where the linked resources are.
# Library R classes are compiled here, apart from the app's sources, since
# src/main/java/androidx/*/R$string.java share their binary names.
set -euo pipefail
base=$1; target=$2; android_all=$3
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$base/src/main/AndroidManifest.xml
unpacked=$target/aar-unpacked; gen=$target/generated-sources/r; lib_r=$target/lib-r
stamp=$target/app.ap_

changed=$(find "$base/src/main/res" "$base/stubs/res" "$manifest" "$target/aars" "$0" -newer "$stamp" 2>/dev/null | head -1 || true)
if [ -f "$stamp" ] && [ -z "$changed" ] && [ -f "$gen/com/solderex/R.java" ]; then
  exit 0
fi

mkdir -p "$unpacked" "$target/classes"
flat=$target/res-flat; rm -rf "$flat"; mkdir -p "$flat"
res_args=(); packages=()
for aar in "$target"/aars/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qq -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$flat/$(basename "$dir").zip"; res_args+=(-R "$flat/$(basename "$dir").zip")
  fi
  if [ -s "$dir/R.txt" ] || [ -d "$dir/res" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

rm -rf "$gen" "$lib_r"; mkdir -p "$gen" "$lib_r"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt2 compile --dir "$base/stubs/res" -o "$flat/stubs.zip"
aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"
aapt2 link -o "$stamp.tmp" -I "$framework" --manifest "$manifest" --java "$lib_r" --extra-packages "$extra" \
  --auto-add-overlay "${res_args[@]}" -R "$flat/stubs.zip" -R "$flat/app.zip"
mkdir -p "$gen/com/solderex"; mv "$lib_r/com/solderex/R.java" "$gen/com/solderex/R.java"
find "$lib_r" -name R.java > "$target/lib-r.txt"
javac -nowarn -encoding UTF-8 -cp "$android_all" -d "$target/classes" @"$target/lib-r.txt"
mv "$stamp.tmp" "$stamp"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$stamp
android_merged_manifest=$manifest
android_custom_package=com.solderex
PROPS
