#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aars on the class paths (their classes.jar unpacked into
# target/classes, test ones into target/test-classes), links the app's manifest and resources with theirs
# into target/resources.apk with aapt2 (R classes into target/generated-sources/r) and tells Robolectric
# where they are (com/android/tools/test_config.properties).
set -euo pipefail
base=$1 target=$2
aars=$target/aars
rm -rf "$aars/x" "$aars/flat" && mkdir -p "$aars/x" "$aars/flat" "$target/classes" "$target/test-classes/com/android/tools"
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
packages=()
for aar in "$aars"/main/*.aar "$aars"/test/*.aar; do
  name=$(basename "$aar" .aar) dir=$aars/x/$name
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  classes=$target/classes
  [[ $aar == "$aars"/test/* ]] && classes=$target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # the Debian framework (API 29) has no android:attr/lStar (API 31), which androidx.core names
    grep -rlZ 'android:lStar' "$dir/res" | xargs -0r sed -i '/android:lStar/d' || true
    aapt2 compile --dir "$dir/res" -o "$aars/flat/$name.zip"
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(package_of "$dir/AndroidManifest.xml")")
  fi
done
app=()
if [ -d "$base/src/main/res" ]; then
  aapt2 compile --dir "$base/src/main/res" -o "$aars/app.zip" && app=("$aars/app.zip")
fi
overlays=()
for flat in "$aars"/flat/*.zip; do overlays+=(-R "$flat"); done
mkdir -p "$target/generated-sources/r"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest "$base/src/main/AndroidManifest.xml" \
  "${overlays[@]}" "${app[@]}" --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  --java "$target/generated-sources/r" -o "$target/resources.apk"
package=$(package_of "$base/src/main/AndroidManifest.xml")
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=$package
PROPS
