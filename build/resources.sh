#!/bin/bash
# Packs the manifest, resources and assets with Debian's aapt, makes R for the app's libraries and
# tells Robolectric where they are. Run by Maven at generate-sources: resources.sh CAPACITOR_DIR TARGET_DIR
set -euo pipefail
capacitor=$1
target=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

# Each AAR's classes go where javac and the tests find them.
mkdir -p "$target/classes"
packages=com.getcapacitor.android
resources=(-S "$base/src/main/res" -S "$capacitor/res")
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
    # aapt reads an id as <item type="id">, not as the newer <id> tag.
    [ -f "$aar/res/values/values.xml" ] && sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' "$aar/res/values/values.xml"
    [ -d "$aar/res" ] && resources+=(-S "$aar/res")
    # android:lStar is newer than this framework-res; androidx.core's lStar attribute stands for it.
    [ -f "$aar/res/values/values.xml" ] && sed -i '/<attr name="android:lStar"\/>/d' "$aar/res/values/values.xml"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    [ -d "$aar/res" ] && [ -n "$package" ] && packages="$packages:$package"
done

# The app's assets and Capacitor's own (native-bridge.js).
rm -rf "$target/assets" && mkdir -p "$target/assets"
cp -r "$base/src/main/assets/." "$capacitor/assets/." "$target/assets/"

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${resources[@]}" \
    -A "$target/assets" -I "$framework" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
sed -i 's/^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' \
    "$target/generated-sources/r/androidx/core/R.java"
# The app's own R.java is kept in src/main/java; aapt's copy would clash with it.
rm -f "$target/generated-sources/r/br/com/pelranix/teste/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=br.com.pelranix.teste
PROPERTIES
