#!/usr/bin/env bash
# Unzips each AAR that Maven copied into target/aar and target/aar-test into its own folder, then
# runs aapt once over the app's res and every AAR's res: R.java for the app and each AAR's package
# into target/generated-sources/r, and the resources apk that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
res=() packages=()
for aar in target/aar/*.aar target/aar-test/*.aar; do
  [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
done
for dir in target/aar/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
