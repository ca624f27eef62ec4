#!/bin/bash
# Called by Maven (antrun, generate-sources) with the build directory and Android's framework-res.apk.
# Unpacks the AARs' classes into the class paths, builds the resources and the libraries' R classes
# with aapt (the app's own R is the committed R.java), and makes the backend stand-in's TLS key.
set -e
T=$1
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # $1: folder of AARs, $2: class folder
    for aar in "$1"/*.aar; do
        d=${aar%.aar}
        rm -rf "$d"; unzip -qo "$aar" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
        done
    done
}
unpack "$T/aars" "$T/classes"
unpack "$T/test-aars" "$T/test-classes"

# aapt is aapt1 (Android 10): it reads neither <id name=".."/> nor android:lStar
S=(); P=()
for d in "$T"/aars/*/; do
    [ -d "$d/res" ] || continue
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
    -I "$2" -F "$T/resources.ap_" -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${P[*]}")"
rm -f "$T/generated-sources/r/fr/talrinor/android/staging/R.java"

rm -f "$T/backend.p12"
keytool -genkeypair -keystore "$T/backend.p12" -storetype PKCS12 -storepass changeit -keypass changeit \
    -alias backend -keyalg RSA -validity 3650 -dname CN=api.ridehub.example \
    -ext SAN=dns:api.ridehub.example,dns:id.ridehub.example,dns:privapi.ridehub.example 2>/dev/null
