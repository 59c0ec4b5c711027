#!/usr/bin/env bash
# Called by the Maven build (generate-sources): puts each AAR's classes on the class path and
# makes R (for the app and every library package) and the resource apk that Robolectric loads.
set -euo pipefail
target="$1"
cd "$(dirname "$0")/.."
aars="$target/aars"
gen="$target/generated-sources/r"
mkdir -p "$gen" "$target/classes" "$target/test-aar-classes" "$target/test-classes/com/android/tools"
res_args=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$aars/$name"
  # androidx.* come only from Robolectric: they belong on the test class path.
  case "$name" in androidx.*) out="$target/test-aar-classes" ;; *) out="$target/classes" ;; esac
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
  fi
  case "$name" in androidx.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_" >/dev/null
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=tw.com.ralvavel.its.android.eventlite
PROPS
# The stand-in's TLS key for the QR code service's host; the test JVM trusts it (pom: stubs.jvm).
[ -f "$target/stubs.p12" ] || keytool -genkeypair -keystore "$target/stubs.p12" -storetype PKCS12 \
  -storepass stubpass -keypass stubpass -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=api.qrserver.com" -ext "SAN=dns:api.qrserver.com,dns:localhost" >/dev/null 2>&1
