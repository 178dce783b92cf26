#!/usr/bin/env bash
# Compiles and links the Android resources of the AARs and of src/main/res with Debian's aapt2,
# generating the R classes and the resource table that Robolectric loads in its binary mode.
# Maven resolves the system-scoped classes.jar of each AAR before any plugin runs, so this runs
# before Maven's build: it fetches the AARs (pom.xml's fetch-aars) and unpacks them in target/aars.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q dependency:copy@fetch-aars
for aar in target/aars/*.aar; do
  dir=${aar%.aar}
  [ "$dir/classes.jar" -nt "$aar" ] || { rm -rf "$dir"; unzip -qo "$aar" -d "$dir"; }
done
out=target/aapt
gen=target/generated-sources/r
cfg=target/robolectric-config/com/android/tools
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out" "$gen.new" && mkdir -p "$out" "$gen.new" "$cfg"
libs=() packages=com.pelmelin.mrz:com.pelmelin.nfc
for aar in target/aars/*/; do
  name=$(basename "$aar")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  packages="$packages:$package"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    aapt2 compile --dir "$aar/res" -o "$out/$name.zip"
    libs+=(-R "$out/$name.zip")
  fi
done
main=()
if [ -d src/main/res ]; then
  aapt2 compile --dir src/main/res -o "$out/main.zip"
  main=(-R "$out/main.zip")
fi
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --extra-packages "$packages" "${libs[@]}" "${main[@]}" "${assets[@]}" \
  --java "$gen.new" -o target/resources.ap_.new
# Replaced at once, so that a build running meanwhile sees either the old or the new output.
mv -f target/resources.ap_.new target/resources.ap_
rm -rf "$gen.old"; [ ! -d "$gen" ] || mv "$gen" "$gen.old"; mv "$gen.new" "$gen"; rm -rf "$gen.old"
cat > "$cfg/test_config.properties" <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.pelmelin.core
PROPS
[ -d src/main/assets ] && echo "android_merged_assets=$PWD/src/main/assets" >> "$cfg/test_config.properties"
exit 0
