#!/usr/bin/env bash
# Android steps that Maven lacks: puts the AARs' classes on the class path, builds R and the
# resource apk with Debian's aapt, gathers the assets and builds the CameraVision stand-in.
# Called by the pom in generate-sources with the target folder.
set -euo pipefail
T=$1
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Packages whose R classes ship in src/main/java with their own numbers.
SHIPPED_R="androidx.cardview androidx.test.core androidx.test.ext.junit com.normetec.threadposter"
rm -rf "$T/aar" "$T/aar-ids" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar" "$T/aar-ids/values" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/assets"

explode() { # $1 folder of .aar files, $2 where their classes go
    for f in "$1"/*.aar; do
        n=$(basename "$f" .aar)
        [ -d "$T/aar/$n" ] && continue
        mkdir -p "$T/aar/$n"
        unzip -qo "$f" -d "$T/aar/$n"
        for j in "$T/aar/$n"/classes.jar "$T/aar/$n"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*'; fi
        done
    done
}
explode "$T/aar-copy/main" "$T/classes"
explode "$T/aar-copy/test" "$T/test-classes"
rm -rf "$T/aar-copy"

# Text fixes that let aapt v1 read the libraries' values.
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
    -e 's/<attr format="[^"]*" name="\(android:[^"]*\)"/<attr name="\1"/g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +

# Every id that any library lists, declared up front for forward @id references.
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    cat "$T"/aar/*/R.txt 2>/dev/null | awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
    echo '</resources>'
} > "$T/aar-ids/values/ids.xml"

RES_ARGS=(-S src/main/res)
PACKAGES=()
for d in "$T"/aar/*/; do
    [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        case " $SHIPPED_R " in *" $p "*) ;; *) PACKAGES+=("$p") ;; esac
    fi
done
RES_ARGS+=(-S "$T/aar-ids")

cp -r src/main/assets/. "$T/assets/" 2>/dev/null || true
mkdir -p "$T/assets/tessdata"
cp /usr/share/tesseract-ocr/5/tessdata/eng.traineddata "$T/assets/tessdata/"

EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | grep -v '^com.mimenix.driverscheck$' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" -A "$T/assets" \
    --extra-packages "$EXTRA"

# core 1.12 names android:lStar (API 31), which aapt cannot link: point its index at lStar.
for r in $(grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/r"); do
    v=$(grep -o 'ColorStateListItem_lStar *= *[0-9]*' "$r" | head -1 | sed 's/.*= *//')
    sed -i "s/\(public static final int ColorStateListItem_lStar *= *$v;\)/\1\n        public static final int ColorStateListItem_android_lStar = $v;/" "$r"
done

mkdir -p "$T/native"
bash stubs/cameravision/build.sh "$T/native"
