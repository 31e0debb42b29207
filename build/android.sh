#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's and the AARs' resources with Debian's aapt2,
# making R for the app and each library package, and the resource APK and config that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/res-zip $T/generated-sources/r
mkdir -p $T/aar $T/res-zip $T/generated-sources/r $T/classes $T/test-classes/com/android/tools $T/tmp

# androidx first, com.android.support last, so that support's android.support.v4 classes win
aars() { find "$1" -name '*.aar' | awk '{print (index($0, "/com/android/support/") ? 1 : 0) "\t" $0}' | sort | cut -f2; }

aardir() { echo "$T/aar/$(basename "$(dirname "$(dirname "$(dirname "$1")")")")-$(basename "$1" .aar)"; }

unpack() { # aar, classes dir
    local dir=$(aardir "$1")
    [ -d "$dir" ] && return 0
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}

packages=() libzips=()
for aar in $(aars $T/aars/main); do
    unpack "$aar" $T/classes
    dir=$(aardir "$aar")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o $T/res-zip/$(basename "$dir").zip
        libzips+=(-R $T/res-zip/$(basename "$dir").zip)
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $(aars $T/aars/test); do
    unpack "$aar" $T/test-classes
done

aapt2 compile --dir src/main/res -o $T/res-zip/app.zip
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt2 link -o $T/resources.ap_ -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    "${libzips[@]}" -R $T/res-zip/app.zip --java $T/generated-sources/r --extra-packages "$extra"

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zalvovo.strmobiltv
EOF
