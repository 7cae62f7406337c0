#!/bin/sh
# Run by pom.xml in generate-sources. Unpacks the AARs that Maven copied to target/aars, puts
# their classes into target/classes, links their res/ with the app's through Debian's aapt into
# target/resources.ap_ (read by Robolectric) and compiles the libraries' R classes. The app's R
# is the hand-written src/main/java/com/norneza/mboxtv/R.java; res/values/public.xml keeps
# aapt's numbers equal to it.
set -e
T=target
mkdir -p $T/aar $T/classes $T/r
res="-S src/main/res"
pkgs=""
for f in $T/aars/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    rm -rf "$d"
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
    done
    if [ -d "$d/res" ]; then
        # aapt 1 does not know <id name="x"/> in library values.
        find "$d/res" -path '*/values*' -name '*.xml' -exec \
            sed -i 's/<id name="\([^"]*\)"[ ]*\/>/<item type="id" name="\1"\/>/g' {} +
        res="$res -S $d/res"
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/r \
    --extra-packages "${pkgs#:}"
rm $T/r/com/norneza/mboxtv/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)
