#!/usr/bin/env bash
# Unzips each AAR that maven-dependency-plugin copied into target/aar/{main,test}: its classes.jar and
# libs/*.jar go into target/classes (test AARs: target/test-classes), the rest stays in
# target/exploded/NAME for aapt. aapt v1 stops on some aapt2-only syntax in their res/values*, rewritten
# here; and on @id/x used before any @+id/x, so every @+id of their layouts is declared in target/ids.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf exploded ids
for scope in main test; do
    classes=classes; [ "$scope" = test ] && classes=test-classes
    mkdir -p "$classes"
    for aar in aar/$scope/*.aar; do
        [ -f "$aar" ] || continue
        dir=exploded/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
        done
        for xml in "$dir"/res/values*/*.xml; do
            if [ -f "$xml" ]; then
                sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
                    -e 's#<attr[[:space:]]+format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' "$xml"
            fi
        done
    done
done
mkdir -p ids/values
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    cat exploded/*/res/layout*/*.xml 2>/dev/null | grep -o '@+id/[A-Za-z0-9_]*' | sort -u \
        | sed -E 's#@\+id/(.*)#    <item type="id" name="\1"/>#'
    echo '</resources>'
} > ids/values/ids.xml
