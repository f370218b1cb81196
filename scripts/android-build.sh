#!/usr/bin/env bash
# Android build steps that Maven lacks: unpack the AARs' classes onto the class paths, link the
# resources with aapt into the apk that Robolectric loads, and tell Robolectric where it is.
# Usage: scripts/android-build.sh TARGET_DIR   (run by pom.xml in generate-sources)
set -euo pipefail
target=$(realpath -m "$1")
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar-folder classes-folder res-list
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    # the test folder holds every AAR; those of the main scope are unpacked already
    [ "$1" != "$target/aars/main" ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
    local name work
    name=$(basename "$aar" .aar); work="$target/aar-unpacked/$name"
    if [ ! -d "$work" ]; then
      mkdir -p "$work"; unzip -q -o "$aar" -d "$work"
    fi
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
      [ -e "$jar" ] && { unzip -q -o "$jar" -d "$2" || [ $? -eq 11 ]; }
    done
    if [ -d "$work/res" ] && [ -s "$work/R.txt" ]; then
      echo "$work" >> "$3"
    fi
  done
}
rm -f "$target/aar-res.txt"
unpack "$target/aars/main" "$target/classes" "$target/aar-res.txt"
unpack "$target/aars/test" "$target/test-classes" "$target/aar-res.txt"

manifest=$root/src/main/AndroidManifest.xml
[ -f "$manifest" ] || exit 0

# aapt 1 reads neither the <id name="x"/> shorthand nor attributes newer than the framework it links
# against: copy each AAR's res with those mended, and drop such attributes from the manifest it reads.
gen=$target/aapt; rm -rf "$gen"; mkdir -p "$gen/res" "$gen/java"
args=(); packages=()
while read -r work; do
  copy=$gen/res/$(basename "$work"); cp -r "$work/res" "$copy"
  find "$copy" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/android:lStar/d' {} +
  args+=(-S "$copy")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
done < "$target/aar-res.txt"
# Robolectric's manifest also names the activity that the Compose test rule starts.
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  "$manifest" > "$gen/merged-manifest.xml"
sed -E 's/ android:(dataExtractionRules|foregroundServiceType)="[^"]*"//' "$gen/merged-manifest.xml" > "$gen/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$gen/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${args[@]}" -F "$gen/resources.ap_" -J "$gen/java" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is checked in; the AARs' R classes go onto the test class path.
rm -f "$gen/java/org/pellenia/mcx/R.java"
mkdir -p "$target/test-classes/com/android/tools"
find "$gen/java" -name R.java > "$gen/r-files.txt"
javac -nowarn -d "$target/test-classes" @"$gen/r-files.txt"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$gen/merged-manifest.xml
android_resource_apk=$gen/resources.ap_
android_custom_package=org.pellenia.mcx
PROPS
