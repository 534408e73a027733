#!/bin/bash
# Compiles the app's resources with the AARs' ones: R.java for the app and for each AAR package that has
# resources, and the packaged resources (.ap_) that Robolectric loads.
# Usage: aapt.sh <src/main> <unpacked aars> <R output dir> <.ap_ output> <framework-res.apk>
set -e
main=$1 aars=$2 rdir=$3 apk=$4 framework=$5
args=() packages=()
for aar in "$aars"/*/; do
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  args+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
rm -rf "$rdir" && mkdir -p "$rdir"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$rdir" -M "$main/AndroidManifest.xml" \
  -S "$main/res" "${args[@]}" -I "$framework" --extra-packages "$extra" -F "$apk"
