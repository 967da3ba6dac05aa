#!/usr/bin/env bash
# Called by the pom at generate-sources: unpacks the AARs that Maven copied to target/aars and
# target/test-aars, puts their classes on the class paths and makes R and the resource apk with aapt.
# Usage: android-build.sh <project dir> <build dir>
set -euo pipefail
base=$1
cd "$2"

# Unzips each AAR of folder $1 into aar/<name>, and its jars into class folder $2.
unpack() {
    for a in "$1"/*.aar; do
        d=aar/$(basename "$a" .aar)
        rm -rf "$d" && mkdir -p "$d" "$2"
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
        done
    done
}
unpack aars classes
unpack test-aars test-classes

# aapt v1 rejects three forms in the libraries' res: rewrite them.
find aar -path '*/res/*' -name '*.xml' -exec sed -i -E \
    -e 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/"@id\//"@+id\//g' {} +

res=() packages=()
for a in aars/*.aar; do
    d=aar/$(basename "$a" .aar)
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
