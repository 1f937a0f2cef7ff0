#!/usr/bin/env bash
# Unpacks the library AARs onto the class paths and runs Debian's aapt v1 over the app's and the libraries'
# resources: R.java for the app and every library package, and the compiled resources Robolectric reads.
# Usage: android-resources.sh <project dir> <target dir>
set -euo pipefail
base=$1; target=$2
framework=/usr/share/android-framework-res/framework-res.apk

# 1. AARs: each unpacked once; classes.jar and libs/*.jar go into one class folder per scope (with their
#    META-INF/*.kotlin_module files, which kotlinc needs to find top-level Kotlin declarations).
[ -e "$target/aar-classes/.v2" ] || rm -rf "$target/aar" "$target/aar-classes"
for scope in main test; do
  out=$target/aar-classes/$scope
  mkdir -p "$out" "$target/aar/$scope"
  for aar in "$target"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); dir=$target/aar/$scope/$name
    [ -d "$dir" ] && continue
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || true
    done
  done
done

touch "$target/aar-classes/.v2"

# 1b. The platform as the Android SDK shows it to the app's Kotlin (see build/PublicSdkApi.java).
if [ ! -e "$target/sdk-api/android/widget/TextView.class" ]; then
  cp=$(tr ':' '\n' < "$target/jar.classpath")
  java -cp "$(grep '/asm-[0-9.]*\.jar$' <<< "$cp")" "$base/build/PublicSdkApi.java" \
    "$(grep '/android-all-' <<< "$cp")" "$target/sdk-api"
fi

# 2. Library resources aapt v1 can't read as published get fixed in the unpacked copies.
resargs=(-S "$base/src/main/res")
[ -d "$base/stubs/libs/res" ] && resargs+=(-S "$base/stubs/libs/res")
packages=()
for dir in "$target"/aar/main/*/; do
  if [ -d "$dir/res" ] && [ ! -e "$dir/.fixed" ]; then
    find "$dir/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+name="android:#<attr name="android:#g'
    touch "$dir/.fixed"
  fi
  [ -d "$dir/res" ] && resargs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# 3. Every @+id of all resource folders declared up front, for forward @id/ references.
ids=$target/aapt-ids/res/values
mkdir -p "$ids"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  for ((i = 1; i < ${#resargs[@]}; i += 2)); do grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${resargs[$i]}" || true; done \
    | sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$ids/ids.xml"
resargs+=(-S "$target/aapt-ids/res")

# 4. aapt: R.java for the app and the libraries, and the resource package for Robolectric.
rdir=$target/generated-sources/r
rm -rf "$rdir"; mkdir -p "$rdir"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${resargs[@]}" --extra-packages "$extra" -J "$rdir" -F "$target/resources.ap_"
