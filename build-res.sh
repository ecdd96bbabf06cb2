#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into the class folders) and links the
# app's res/ with theirs through aapt, making R and target/resources.ap_ for Robolectric.
set -e
t=target
res=() packages=()
for aar in $t/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")") name=$(basename "$aar" .aar)
    x=$t/aar-x/$name classes=$t/classes
    [ "$scope" = test ] && classes=$t/test-classes
    mkdir -p "$x" "$classes"
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ "$scope" = test ] && continue # test libraries give classes only, no R in the app
    [ -d "$x/res" ] && res+=(-S "$x/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
done
mkdir -p $t/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
