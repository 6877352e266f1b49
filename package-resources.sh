#!/usr/bin/env bash
# Packages the manifest, res/ and assets/ with Debian's aapt into the .ap_ that Robolectric loads,
# and unpacks the classes of androidx.test:monitor, which Maven leaves off the class path.
set -euo pipefail
target="$1"
out="$target/android"
mkdir -p "$out/ext/res/values"
# Debian's framework is API 29, so a small package declares the one newer attribute the manifest uses.
cat > "$out/ext/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$out/ext/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="dataExtractionRules" format="reference"/>
    <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
framework=/usr/share/android-framework-res/framework-res.apk
aapt package -f -x -M "$out/ext/AndroidManifest.xml" -S "$out/ext/res" -I "$framework" -F "$out/android-ext.apk"
# Removed first, so a failed run can't leave an older package in place.
rm -f "$out/resources.ap_"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
    -I "$framework" -I "$out/android-ext.apk" -0 pdf -F "$out/resources.ap_" 2>&1 | grep -v "Package not found" || true
test -s "$out/resources.ap_"
(cd "$target/aar" && jar xf monitor.aar classes.jar)
