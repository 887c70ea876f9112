#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
# unpacks the AARs that Maven copied to target/aar (their classes into target/classes, the
# test ones into target/test-classes), links the app's, Capacitor's and the AARs' resources and
# assets with Debian's aapt into target/resources.ap_, writes the libraries' R classes to
# target/generated-sources/r, and tells Robolectric where all of it is (test_config.properties).
# The app's own R.java is handwritten and stays; the one aapt makes for it is dropped.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
cap=$root/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
gen=$t/generated-sources/r

rm -rf "$t/aar/x" "$gen" "$t/assets"
mkdir -p "$t/aar/x" "$gen" "$t/assets" "$t/classes" "$t/test-classes/com/android/tools"

# unpack <dir of .aar> <classes dir>; prints each unpacked folder
unpack() {
  for aar in "$1"/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    [ -d "$d" ] && continue
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    echo "$d"
  done
}

res=(-S "$root/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android
for d in $(unpack "$t/aar/main" "$t/classes"); do
  [ -d "$d/res" ] || continue
  # aapt 10 reads neither the short <id name=".."/> form nor API 31's android:lStar
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
  res+=(-S "$d/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
unpack "$t/aar/test" "$t/test-classes" > /dev/null

cp -r "$cap/assets/." "$root/src/main/assets/." "$t/assets/"
# aapt 10 knows no foreground service type newer than its API 29: the linked manifest goes without
sed 's/ android:foregroundServiceType="[^"]*"//' "$root/src/main/AndroidManifest.xml" > "$t/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$t/AndroidManifest.xml" "${res[@]}" -A "$t/assets" \
  -I "$framework" --extra-packages "$packages" -J "$gen" -F "$t/resources.ap_"
rm -f "$gen/com/calsarex/purity/R.java"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar: it stands at lStar's index.
find "$gen" -name R.java -exec sed -i \
  's/^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static \2int ColorStateListItem_android_lStar = \3;/' {} +

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.calsarex.purity
PROPS
