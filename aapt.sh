#!/bin/bash
# Unpacks each aar that Maven copied to target/aar: its classes go to target/classes, its res/ to
# aapt. aapt then writes R for the app and for each library, and the resource table Robolectric reads.
set -e
cd "$(dirname "$0")/target"
res=(-S ../src/main/res) pkgs=
mkdir -p classes generated-sources/r
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -J generated-sources/r \
    -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
