#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks each AAR that maven-dependency-plugin copied into
# <build>/aars, puts its classes.jar and libs/*.jar into <build>/classes (javac, kotlinc and the tests see them there),
# and runs aapt over src/main/res and the AARs' res to make R (for the app and each AAR package) and the resource apk
# that Robolectric loads (<build>/resources.ap_).
#   usage: android-resources.sh <project dir> <build dir> <framework-res.apk>
set -euo pipefail
base=$1 out=$2 framework=$3
mkdir -p "$out/classes" "$out/aar-x" "$out/generated-sources/r"
res=() pkgs=(com.melnovan.wallet com.melnovan.common.ui)
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar) dir=$out/aar-x/$name
  if [[ ! -f $dir/.done || $aar -nt $dir/.done ]]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [[ -f $jar ]] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/MANIFEST.MF'
    done
    touch "$dir/.done"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [[ -n $pkg ]] && pkgs+=("$pkg")
  # androidx res clash with the support library's attrs: their classes are enough here
  if [[ $name != androidx.* && -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then res+=(-S "$dir/res"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
[[ -d $base/src/main/assets ]] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -I "$framework" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
