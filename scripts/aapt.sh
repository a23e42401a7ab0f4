#!/usr/bin/env bash
# Unpacks the AAR libraries into the class path and links the app's resources with theirs through
# Debian's aapt: R for com.zms.android (and the library packages), the resource APK and the config
# that lets Robolectric load them.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"
res=(-S "$base/src/main/res")
packages=

unpack() { # aar, classes folder
    local dir="$target/aar/$(basename "$1" .aar)" overwrite=-o
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    # The old support-library AARs only lend the slider their classes: their resources clash with
    # androidx core's, and androidx core's copies of the few classes both hold are the ones kept.
    grep -q 'package="android\.support\.' "$dir/AndroidManifest.xml" && overwrite=-n
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q $overwrite "$jar" -d "$2" -x 'META-INF/*'
    done
    # Debian's aapt links against API 29, which lacks android:lStar (API 31): androidx core keeps a
    # local attribute of that name, so its styleable index stays where its classes look for it.
    [ -f "$dir/res/values/values.xml" ] && sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$dir/res/values/values.xml"
    if [ "$2" = "$target/classes" ] && [ "$overwrite" = -o ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages="${packages:+$packages:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
    return 0
}
for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zms.android
END
