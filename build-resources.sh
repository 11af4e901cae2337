#!/bin/sh
# Unpacks the AAR dependencies (classes into the build's classes, resources for aapt) and runs Debian's aapt
# once over the app's and the AARs' resources: it writes R.java (final ids) and target/resources.ap_.
set -e
framework="$1"
target="$2"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-unpacked"
res_args=""
packages=""
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args="$res_args -S $dir/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="${packages:+$packages:}$package"
  fi
done
# AARs that only the tests use (Robolectric's androidx.test): their classes go to the test classes.
mkdir -p "$target/test-classes"
for aar in "$target"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  unzip -p "$aar" classes.jar > "$target/aar-test/classes.tmp.jar"
  unzip -q -o "$target/aar-test/classes.tmp.jar" -d "$target/test-classes" -x 'META-INF/*'
done
rm -f "$target/aar-test/classes.tmp.jar"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res_args \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) -I "$framework" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
