#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run from pom.xml in generate-sources:
# unpacks the AARs that maven-dependency-plugin copied (classes onto the class path, res for aapt),
# packages the manifest, resources and assets with Debian's aapt into the resource APK that
# Robolectric reads, writes the libraries' R classes and Robolectric's test_config.properties, and
# makes the release site's certificate and two update packages for the tests.
set -euo pipefail
exec 2> >(grep -v "ResourceType W" >&2) # aapt warns of each framework entry past API 29
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-res" "$target/generated-sources/aapt" "$target/site"
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-res" "$target/generated-sources/aapt" \
  "$target/site/release" "$target/test-classes/com/android/tools"

# Library classes: runtime AARs onto the app's class path, test-only AARs onto the tests'.
unpack() { # aar folder
  unzip -qo "$1" classes.jar 'libs/*.jar' -d "$2" 2>/dev/null || true
  for jar in "$2"/classes.jar "$2"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$3"
  done
  rm -rf "$2/classes.jar" "$2/libs"
}
packages=()
resources=()
for aar in "$target"/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  unpack "$aar" "$target/aar-res/$name" "$target/classes"
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$target/aar-res/$name" 2>/dev/null || true
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar-res/$name/AndroidManifest.xml" | head -n 1)")
  if [ -d "$target/aar-res/$name/res" ]; then
    # aapt v1 does not know the newer <id name="x"/> tag of some libraries' values.
    find "$target/aar-res/$name/res" -name '*.xml' -path '*values*' \
      -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    resources+=(-S "$target/aar-res/$name/res")
  fi
done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/aar-res/test" "$target/test-classes"
done

# framework-res.apk is API 29; androidx.core uses android:lStar (API 31) at its fixed id.
mkdir -p "$target/aar-res/lstar/res/values"
cat > "$target/aar-res/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$target/aar-res/lstar/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$target/aar-res/lstar/AndroidManifest.xml" -S "$target/aar-res/lstar/res" \
  -I "$framework" -F "$target/aar-res/lstar.apk"

# One library package is the custom package and the rest are extras, so aapt writes no second R
# for com.evravex.mobile: src/main/java/com/evravex/mobile/R.java stays the app's only R.
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.evravex.mobile' | paste -sd: -)
package() { # aapt options
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -A src/main/assets -I "$framework" -I "$target/aar-res/lstar.apk" "$@"
}
package -F "$target/robot-x.ap_" -m -J "$target/generated-sources/aapt" \
  --custom-package "${extra%%:*}" --extra-packages "${extra#*:}"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/robot-x.ap_
android_custom_package=com.evravex.mobile
PROPERTIES

# The release site's self-signed certificate (no key is committed) and the hosts file that points
# the release host and the database host at this machine, for the JVM that runs the app.
hosts="robot-x-seed-planter.example robot-x-rtdb.example"
keytool -genkeypair -keystore "$target/site/site.p12" -storetype PKCS12 -storepass robot-x \
  -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=robot-x-seed-planter.example \
  -ext "SAN=dns:${hosts// /,dns:},dns:localhost" 2>/dev/null
keytool -exportcert -keystore "$target/site/site.p12" -storepass robot-x -alias site \
  -file "$target/site/site.crt" 2>/dev/null
keytool -importcert -noprompt -keystore "$target/site/trust.p12" -storetype PKCS12 -storepass robot-x \
  -alias site -file "$target/site/site.crt" >/dev/null 2>&1
printf '127.0.0.1 localhost %s\n' "$hosts" > "$target/site/hosts"

# Update packages for the tests: this app at version code 2, and another package.
package --replace-version --version-code 2 --version-name 1.1.0 -F "$target/site/release/update-2.apk"
package --replace-version --version-code 2 --version-name 1.1.0 --rename-manifest-package com.example.other \
  -F "$target/site/release/other-2.apk"
