#!/bin/bash
# Called by exec-maven-plugin in generate-sources (see pom.xml). No Android SDK needed:
#  - unpacks every AAR that maven-dependency-plugin copied to $T/aar-files into $T/aar/<name>/
#  - extracts each AAR's classes.jar (and libs/*.jar) into $T/classes (compile + test class path)
#  - runs Debian's aapt 1 over src/main/res plus every AAR's res/ -> R.java for the app package
#    and every library package in $T/generated-sources/r, and a resource apk $T/resources.ap_
#  - writes $T/test-classes/com/android/tools/test_config.properties for Robolectric
# usage: android-res.sh TARGET_DIR APP_PACKAGE MANIFEST RES_DIR [ANDROID_JAR_OR_FRAMEWORK_RES_APK]
set -euo pipefail
T=$1; PKG=$2; MANIFEST=$(readlink -f "$3"); RES=$(readlink -f "$4")
FW=${5:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "android-res.sh: aapt not found: apt-get install -y aapt" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-res.sh: $FW missing (android-all jar from maven-dependency-plugin, or apt-get install -y android-framework-res)" >&2; exit 1; }
T=$(readlink -f "$T")
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
S=(); PKGS=()
shopt -s nullglob
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar/$n"
  if [ ! -f "$d/.stamp" ] || [ "$f" -nt "$d/.stamp" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f"); touch "$d/.stamp"
    # aapt 1 quirks in AAR res/values*/*.xml (written by AGP for aapt2):
    #  <id name="x"/>  -> <item type="id" name="x"/>
    #  <attr format="..." name="android:x"/> inside declare-styleable -> <attr name="android:x"/>
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
      #  forward references "@id/x" in layouts etc. -> "@+id/x" (aapt 1 reads files in one pass)
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      #  <macro> (material >= 1.7) -> inlined
      if grep -rqs '<macro' "$d/res"; then perl "$(dirname "$0")/inline-macros.pl" "$d/res"; fi
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$T/classes" && jar xf "$j")
    done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S+=(-S "$d/res"); fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # androidx.lifecycle.viewmodel.savedstate: its R is a source file of the project (fixed ids)
  [ -n "$p" ] && [ "$p" != "$PKG" ] && [ "$p" != androidx.lifecycle.viewmodel.savedstate ] && PKGS+=("$p")
done
rm -rf "$T/classes/META-INF/MANIFEST.MF" "$T/classes/module-info.class" "$T/classes/META-INF/versions"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
mkdir -p "$T/generated-sources/r"
"$AAPT" package -f -m --auto-add-overlay ${EXTRA:+--extra-packages "$EXTRA"} \
  --custom-package "$PKG" \
  -J "$T/generated-sources/r" -M "$MANIFEST" -S "$RES" "${S[@]}" \
  -I "$FW" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$PKG
PROPS
