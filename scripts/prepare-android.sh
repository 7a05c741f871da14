#!/usr/bin/env bash
# Unpacks the jars and AARs that Ivy retrieved (target/deps/main, target/deps/test) onto the
# class paths (target/classes, target/test-classes), makes R and the resource file with aapt, and
# tells Robolectric where they are. Called by pom.xml in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
[ -f "$T/android-prepared" ] && exit 0
mkdir -p "$T/classes" "$T/test-classes" "$T/aars" "$T/gen"

unpack() { # $1 jar or aar, $2 class output
    local f=$1 out=$2 tmp
    case "$f" in
    *.aar)
        tmp="$T/aars/$(basename "$f" .aar)"
        mkdir -p "$tmp" && unzip -qo "$f" -d "$tmp"
        for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
        done
        ;;
    *) unzip -qo "$f" -d "$out" ;;
    esac
}

for f in "$T"/deps/main/*; do unpack "$f" "$T/classes"; done
for f in "$T"/deps/test/*; do
    [ -e "$T/deps/main/$(basename "$f")" ] || unpack "$f" "$T/test-classes"
done
for d in "$T/classes" "$T/test-classes"; do
    rm -rf "$d/module-info.class" "$d/META-INF/versions" "$d"/META-INF/*.{SF,RSA,DSA}
done

# aapt v1 (API 29) knows neither the API 31 attributes nor aapt2's <id name=.../>.
res_args=() packages=()
for a in "$T"/deps/main/*.aar; do
    dir="$T/aars/$(basename "$a" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's/ android:(lStar|fontVariationSettings)="[^"]*"//g' \
            -e '/<attr name="android:(lStar|fontVariationSettings)"[^>]*\/>/d' \
            -e 's/<id name="([^"]+)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -J "$T/gen" -M src/main/AndroidManifest.xml -S src/main/res \
    "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/lm.ap_"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)

mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$T/lm.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
touch "$T/android-prepared"
