#!/usr/bin/env bash
# Android resources for the Maven build (run by exec-maven-plugin in generate-sources).
# - Unpacks the AARs that maven-dependency-plugin copied to BUILD/aars/{main,test}: their classes go to
#   BUILD/classes or BUILD/test-classes (Maven puts no AAR on a class path).
# - Links the app's resources and every AAR's resources with Debian's aapt against FRAMEWORK into
#   BUILD/app.ap_, which Robolectric loads (com/android/tools/test_config.properties).
# - Compiles the libraries' R classes; the app's own R.java stays in src/main/java, and the build fails
#   when one of its ids differs from the linked resource table.
# - Makes the self-signed certificate of the local stand-in server (stubs/) and the trust store.
set -euo pipefail
BUILD=$1
FRAMEWORK=$2
ROOT=$(cd "$(dirname "$0")/.." && pwd)
APP_ID=$(sed -n 's/.*APPLICATION_ID = "\(.*\)";/\1/p' "$ROOT/src/main/java/com/alvodex/ojtranslator/BuildConfig.java")
mkdir -p "$BUILD/classes" "$BUILD/test-classes/com/android/tools"

inputs=("$ROOT/src/main/AndroidManifest.xml" "$ROOT/src/main/res" "$BUILD/aars")
[ -d "$ROOT/src/main/assets" ] && inputs+=("$ROOT/src/main/assets")
if [ -f "$BUILD/app.ap_" ] && [ -z "$(find "${inputs[@]}" -newer "$BUILD/app.ap_" -print -quit)" ]; then
  echo "resources up to date"
else
  rm -rf "$BUILD/aar" "$BUILD/generated-r"
  mkdir -p "$BUILD/aar" "$BUILD/generated-r"
  res_args=() packages=()
  for kind in main test; do
    out="$BUILD/classes"; [ "$kind" = test ] && out="$BUILD/test-classes"
    for aar in "$BUILD/aars/$kind"/*.aar; do
      dir="$BUILD/aar/$(basename "$aar" .aar)"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        # unzip exits 11 when a jar holds none of the excluded names.
        [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]; }
      done
      if [ -d "$dir/res" ]; then
        # aapt 1 knows no <id/> element, and Android 10's framework has no android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id (name="[^"]*")[[:space:]]*/>#<item type="id" \1/>#g' \
          -e '/android:lStar/d' {} +
        res_args+=(-S "$dir/res")
      fi
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
    done
  done
  assets=()
  [ -d "$ROOT/src/main/assets" ] && assets=(-A "$ROOT/src/main/assets")
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay --rename-manifest-package "$APP_ID" \
    -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -I "$FRAMEWORK" -J "$BUILD/generated-r" --extra-packages "$extra" -F "$BUILD/app.ap_"

  # Each id of the project's R.java must be the one that aapt gave.
  ids() { sed -n 's/.*public static \(final \)\{0,1\}int \([a-z_A-Z0-9]*\) *= *\(0x[0-9a-f]*\);.*/\2=\3/p' "$1" | sort; }
  missing=$(comm -23 <(ids "$ROOT/src/main/java/com/alvodex/ojtranslator/R.java") \
    <(ids "$BUILD/generated-r/com/alvodex/ojtranslator/R.java"))
  if [ -n "$missing" ]; then
    echo "R.java and the linked resources differ: $missing" >&2
    exit 1
  fi
  rm "$BUILD/generated-r/com/alvodex/ojtranslator/R.java"
  find "$BUILD/generated-r" -name R.java > "$BUILD/r-sources.txt"
  javac -nowarn -encoding UTF-8 -d "$BUILD/classes" @"$BUILD/r-sources.txt"
fi
echo "android_resource_apk=$BUILD/app.ap_" > "$BUILD/test-classes/com/android/tools/test_config.properties"

tls="$BUILD/stub-tls"
if [ ! -f "$tls/truststore.p12" ]; then
  mkdir -p "$tls"
  hosts=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$ROOT/stubs/hosts")
  keytool -genkeypair -keystore "$tls/server.p12" -storetype PKCS12 -storepass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext "san=$hosts,ip:127.0.0.1" 2>/dev/null
  keytool -exportcert -keystore "$tls/server.p12" -storepass changeit -alias stub -file "$tls/stub.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$tls/truststore.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -file "$tls/stub.cer" >/dev/null 2>&1
fi
