#!/bin/bash
# Run by the build (generate-sources): puts the classes of the AARs that Maven gathered in target/aar
# into target/classes, links their resources with the app's (Debian's aapt2, ids kept from the
# committed R.java), compiles the libraries' R classes, and points Robolectric at the linked resources.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar-x" "$T/flat" "$T/gen"
mkdir -p "$T/aar-x" "$T/flat" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
packages=()
overlays=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$T/classes" && jar xf "$jar"); fi
    done
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
        overlays+=(-R "$T/flat/$name.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
# R.java's ids become aapt2's stable ids; a style Theme_BigBang there is Theme.BigBang
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name); sub(";", "", $6)
                           print "com.dratatia.wallet:" type "/" name " = " $6 }' \
    src/main/java/com/dratatia/wallet/R.java > "$T/stable-ids.txt"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay --stable-ids "$T/stable-ids.txt" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --java "$T/gen" -o "$T/app.apk" "${overlays[@]}" -R "$T/flat/app.zip"
# the committed R.java stays the app's R class
rm "$T/gen/com/dratatia/wallet/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.apk
android_custom_package=com.dratatia.wallet
PROPERTIES
