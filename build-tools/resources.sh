#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aars, puts their classes on the
# class path (target/classes), compiles the app's resources with theirs through Debian's aapt
# into R classes and a resources package, and tells Robolectric where to find them.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/test-libs" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-libs" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res=()
packages=()
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# Robolectric's own AARs go on the test class path only, through surefire's additionalClasspathElements.
for aar in "$T"/test-aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$T/test-libs" -x 'META-INF/*'
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.galtania.healthdiary
PROPS
