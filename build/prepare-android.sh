#!/usr/bin/env bash
# Unpacks the support library AARs (classes onto the class path, res for aapt), generates R and the
# resource apk that Robolectric loads, and makes the TLS certificate of the server stand-in.
set -euo pipefail
framework_res="$1"
t=target
rm -rf "$t/aar-x"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
for f in "$t"/aars/*.aar; do
  n=$(basename "$f" .aar)
  mkdir -p "$t/aar-x/$n"
  unzip -q -o "$f" -d "$t/aar-x/$n"
  dest="$t/classes"
  case "$n" in androidx.test*) dest="$t/test-classes" ;; esac
  if [ -f "$t/aar-x/$n/classes.jar" ]; then unzip -q -o "$t/aar-x/$n/classes.jar" -d "$dest"; fi
done
res=()
for n in appcompat-v7 coordinatorlayout support-media-compat support-compat; do
  res+=(-S "$t/aar-x/com.android.support.$n-28.0.0/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages com.bravimex.apps.library:com.bravimex.apps.hslib:android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout \
  -J "$t/generated-sources/r" -F "$t/resources.apk"
# Robolectric's copy also holds the tests' own web app files (src/test/assets).
rm -rf "$t/test-assets" && mkdir -p "$t/test-assets" && cp -r src/main/assets/. "$t/test-assets"
if [ -d src/test/assets ]; then cp -r src/test/assets/. "$t/test-assets"; fi
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${res[@]}" -A "$t/test-assets" -F "$t/test-resources.apk"
if [ ! -f "$t/standin-trust.jks" ]; then
  hosts=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' stubs/data/hosts)
  keytool -genkeypair -keystore "$t/standin.jks" -storepass standin -keypass standin -alias standin \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=${hosts%,}" >/dev/null 2>&1
  keytool -exportcert -keystore "$t/standin.jks" -storepass standin -alias standin -file "$t/standin.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$t/standin-trust.jks" -storepass standin -alias standin -file "$t/standin.cer" >/dev/null 2>&1
fi
