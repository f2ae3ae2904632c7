#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs and jars, links the app's
# and the libraries' resources with Debian's aapt, and writes what Robolectric and the tests need.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar-x" "$T/generated-sources/aapt" "$T/pinned"
mkdir -p "$T/aar-x" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

for jar in "$T"/aar/*.jar; do unzip -qo "$jar" -d "$T/classes"; done
res=(); pkgs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar-x/$name"
  unzip -qo "$aar" -d "$dir"
  # Robolectric's own AARs (androidx.test) belong on the test class path only.
  case "$name" in monitor-*|espresso-*) dest="$T/test-classes" ;; *) dest="$T/classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
  [ "$dest" = "$T/classes" ] && [ -d "$dir/res" ] || continue
  # aapt1 reads neither aapt2's <id/> shorthand nor the API 30 attribute android:lStar.
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

# The committed R.java stays the app's R: each of its fields is pinned to its id with a <public/>,
# and the ids that only layouts make (@id) are declared first.
mkdir -p "$T/pinned/values"
awk 'BEGIN {print "<resources>"} /final class [a-z]+ \{/ {t=$5} /static int/ {n=$4; v=$6; sub(/;/, "", v)
  if (t == "style") gsub(/_/, ".", n); if (t == "id") printf "<item type=\"id\" name=\"%s\"/>\n", n
  printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, v} END {print "</resources>"}' \
  src/main/java/com/ixtevo/kyklops/R.java > "$T/pinned/values/public.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$T/generated-sources/aapt" \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$T/pinned" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
rm -f "$T/generated-sources/aapt/com/ixtevo/kyklops/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ixtevo.kyklops
PROPS

# The vendor's host names point at the stand-in server on this machine, with a certificate made here.
echo "127.0.0.1 www.vendor.example report-fn.example" > "$T/hosts"
[ -f "$T/vendor.p12" ] || keytool -genkeypair -alias vendor -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=www.vendor.example -ext SAN=dns:www.vendor.example,dns:report-fn.example \
  -storetype PKCS12 -keystore "$T/vendor.p12" -storepass kyklops -keypass kyklops
