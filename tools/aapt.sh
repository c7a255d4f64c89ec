#!/usr/bin/env bash
# Run by Maven at generate-sources, with the build folder as its argument. Unpacks the AARs that
# maven-dependency-plugin copied (library classes into target/classes, androidx.test's into
# target/test-classes) and makes R and target/resources.ap_ with Debian's aapt from the app's
# manifest and res and the AARs' res.
set -euo pipefail
target=$1
res=()
packages=()
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/tmp"
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    classes="$target/classes"
    [[ $aar == */test-aars/* ]] && classes="$target/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
