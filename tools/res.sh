#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied, compiles the app's and the
# libraries' resources with Debian's aapt, writes the libraries' R classes and Robolectric's config.
# Usage: tools/res.sh BUILD_DIR
set -euo pipefail
cd "$(dirname "$0")/.."
out=$(realpath -m "$1")
base=$PWD
rm -rf "$out/aar-res" "$out/generated-sources/r"
mkdir -p "$out/aar-res" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"

unpack() { # $1 = aar, $2 = class folder
  local name tmp
  name=$(basename "$1" .aar)
  tmp="$out/aar-res/$name"
  mkdir -p "$tmp"
  unzip -qo "$1" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
}

sres=() packages=()
for aar in "$out"/aars/main/*.aar; do
  unpack "$aar" "$out/classes"
  dir="$out/aar-res/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name=""/> in values, format= on android: attrs, nor forward @id.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
    sres+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  fi
done
for aar in "$out"/aars/test/*.aar; do
  [ -e "$out/aars/main/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${sres[@]}" -A src/main/assets \
  -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
java tools/ResTypeSwap.java "$out/resources.ap_" "$out/generated-sources/r" \
  src/main/java/com/ixvorix/mylaundry/R.java

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.ixvorix.mylaundry
EOF
bash stubs/backend/make-cert.sh "$out/stub"
