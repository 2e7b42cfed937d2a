#!/usr/bin/env bash
# Links the app's resources over Capacitor's ($1) and the AARs' with Debian's aapt: writes their R
# classes (all but the app's own, whose R.java is committed), the resource apk with the merged
# assets, the AARs' classes on the class path, and where Robolectric finds the linked app.
set -euo pipefail
cap=$1 out=$PWD/target
rm -rf "$out/aar-x" "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/aar-x" "$out/classes" "$out/assets" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res") packages=com.getcapacitor.android
for aar in "$out"/aar/*.aar; do
  dir=$out/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  [ -d "$dir/res" ] || continue
  # This aapt takes ids only as items, and does not know API 31's android:lStar.
  find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
    -e 's|<id name=("[^"]*") */>|<item type="id" name=\1/>|g' -e '/name="android:lStar"/d' {} +
  res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
cp -r "$cap/assets/." src/main/assets/. "$out/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$out/assets" \
  --extra-packages "$packages" -J "$out/generated-sources/r" -F "$out/resources.ap_"
rm "$out/generated-sources/r/com/sydedor/player/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$out/assets
android_custom_package=com.sydedor.player
PROPS
