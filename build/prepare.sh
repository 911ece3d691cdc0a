#!/usr/bin/env bash
# Prepares the Android parts that Maven does not know: unpacks each AAR (its classes go into the
# class output folder), makes R with Debian's aapt from src/main/res and the AARs' res, packs the
# resources, manifest and assets for Robolectric, and makes the stand-in server's certificate.
# Usage: build/prepare.sh BUILD_DIR FRAMEWORK_RES_APK   (BUILD_DIR/deps.txt: Maven's class path)
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
out=$1; framework=$2
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res_args=(-S "$base/src/main/res"); packages=()
for aar in $(tr ':' '\n' < "$out/deps.txt" | grep '\.aar$'); do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"; }
    if [ -f "$dir/classes.jar" ] && [ ! -f "$out/classes/.aar-$name" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*' && touch "$out/classes/.aar-$name"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" "${assets[@]}" -I "$framework" -J "$out/generated-sources/r" \
    --extra-packages "$extra" -F "$out/resources.ap_"
# the stand-in server's certificate, for every host name in stubs/hosts
if [ ! -f "$out/standin.jks" ]; then
    san=$(grep -v '^#' "$base/stubs/hosts" | tr -s ' \t' '\n' | grep -v '^[0-9.:]*$' | sed 's/^/dns:/' | paste -sd, -)
    keytool -genkeypair -keystore "$out/standin.jks" -storepass standin -keypass standin -alias standin \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "san=$san" -noprompt >/dev/null
fi
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=org.braviria.nice
PROPS
