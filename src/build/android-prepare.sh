#!/usr/bin/env bash
# Turns the AndroidX AARs that Maven copied into target/aar/{main,test} into
#  - classes on the class path (unzipped into target/classes and target/test-classes),
#  - R.java for the app and every library package (target/generated-sources/r),
#  - a binary resource APK for Robolectric (target/resources.ap_),
#  - com/android/tools/test_config.properties for Robolectric,
#  - the host JNI library libenlace from src/main/c (target/native).
set -euo pipefail
BASEDIR=$(cd "$1" && pwd)
TARGET="$BASEDIR/target"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

X="$TARGET/aar/exploded"
rm -rf "$X"; mkdir -p "$X" "$TARGET/classes" "$TARGET/test-classes"

explode() {  # $1 = aar file, $2 = class output dir
  local aar=$1 out=$2 name; name=$(basename "$aar" .aar)
  mkdir -p "$X/$name"
  unzip -q -o "$aar" -d "$X/$name"
  for j in "$X/$name/classes.jar" "$X/$name"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$out"
  done
  rm -f "$out/META-INF/MANIFEST.MF"
}
for a in "$TARGET"/aar/main/*.aar; do explode "$a" "$TARGET/classes"; done
for a in "$TARGET"/aar/test/*.aar; do [ -f "$a" ] && explode "$a" "$TARGET/test-classes"; done

# Library resources, made readable for aapt v10 (API 29 framework):
#  - aapt2-only shorthand <id name="x"/> becomes <item type="id" name="x"/>
#  - android:lStar (API 31) in core's ColorStateListItem styleable becomes a local attr
#    "android_lStar", so R.styleable.ColorStateListItem_android_lStar still exists.
RES_ARGS=()
EXTRA_PKGS=()
for d in "$X"/*/; do
  [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ] || continue
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr format="float" name="android_lStar"/>#g' {} +
  RES_ARGS+=(-S "$d/res")
done
for d in "$X"/*/; do
  [ -s "$d/R.txt" ] || continue
  EXTRA_PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

GEN="$TARGET/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
ASSETS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSETS=(-A "$BASEDIR/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" -F "$TARGET/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${EXTRA_PKGS[*]}")"

CFG="$TARGET/generated-test-resources/robolectric/com/android/tools"
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$APP_PKG
PROPS

# Host JNI library: every src/main/c/*.c -> target/native/libenlace.so
if compgen -G "$BASEDIR/src/main/c/*.c" >/dev/null; then
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  mkdir -p "$TARGET/native"
  gcc -O2 -shared -fPIC -I"$JH/include" -I"$JH/include/linux" $(pkg-config --cflags libavformat libavcodec libswscale libavutil) \
    -o "$TARGET/native/libenlace.so" "$BASEDIR"/src/main/c/*.c $(pkg-config --libs libavformat libavcodec libswscale libavutil)
fi
