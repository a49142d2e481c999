#!/usr/bin/env bash
# Packages the app's and the AARs' resources with Debian's aapt (v1) and generates R.
# Run by Maven (generate-sources) after the AARs are copied to target/aar:
#  - each AAR's classes.jar is unpacked into target/classes, so javac and the tests see it;
#  - each AAR's res/ is staged under target/aar-res, mended for aapt v1;
#  - aapt writes R.java for the app, for com.kb.common and com.kb.billing (they use R without
#    an import) and for every AAR package that has resources, and target/resources.ap_;
#  - the assets packaged are the tests' (the core's own are not part of this repository);
#  - Robolectric finds the resources through com/android/tools/test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar-res" "$target/generated-sources/r" "$target/classes/com/android/tools"

packages=com.kb.common:com.kb.billing
res_args=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" classes.jar -d "$target/aar-res/$name"
    unzip -q -o "$target/aar-res/$name/classes.jar" -d "$target/classes"
    if unzip -l "$aar" 'res/*' > /dev/null 2>&1; then
        unzip -q -o "$aar" 'res/*' -d "$target/aar-res/$name"
        # aapt v1 knows neither <id name="x"/> nor the API 31 attribute android:lStar.
        find "$target/aar-res/$name/res" -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
        # The cropper's own activity layout and menu need appcompat, which nothing here uses.
        rm -f "$target/aar-res/$name/res/layout/crop_image_activity.xml"
        rm -rf "$target/aar-res/$name/res/menu"
        res_args+=(-S "$target/aar-res/$name/res")
    fi
    if [ -n "$(unzip -p "$aar" R.txt 2> /dev/null)" ]; then
        packages=$packages:$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/test/assets" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    --extra-packages "$packages" \
    -F "$target/resources.ap_"

cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.kb.mobfree
PROPS
