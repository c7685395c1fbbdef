#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) from the project root, after
# maven-dependency-plugin copied every AAR dependency to target/aar/<scope>/.
#  1. unzips each AAR; its classes.jar (+ libs/*.jar) goes into target/classes
#     (test-scope AARs, e.g. androidx.test:monitor, into target/test-classes);
#  2. copies the AARs' res/ and patches three aapt2-only constructs that aapt v1 rejects;
#  3. runs aapt v1: R.java for the app package and for every library package whose R the
#     libraries' classes use (constant ids, so `case R.id.x:` compiles) + the resource apk;
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources).
# Needs aapt, /usr/share/android-framework-res/framework-res.apk and unzip; installs them if missing.
set -euo pipefail
T=$(realpath -m --relative-to=. "${BUILD_DIR:-target}")
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "android-res: installing aapt, android-framework-res, unzip (apt-get)" >&2
  bash scripts/install-android-tools.sh
fi

rm -rf "$T/aar-x" "$T/aapt" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/aapt/res" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
RES_ARGS=(); R_PKGS=(${EXTRA_R_PACKAGES:-})   # EXTRA_R_PACKAGES="a.b c.d": more R packages the app itself imports
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")"); name=$(basename "$aar" .aar); x="$T/aar-x/$name"
  out="$T/classes"; if [ "$scope" = test ]; then out="$T/test-classes"; fi
  unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ "$scope" = test ]; then continue; fi
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    cp -r "$x/res" "$T/aapt/res/$name"; RES_ARGS+=(-S "$T/aapt/res/$name")
  fi
  if [ -f "$x/classes.jar" ]; then   # which R classes does this library's bytecode use?
    R_PKGS+=($(unzip -p "$x/classes.jar" | grep -aoE '[a-z][a-z0-9_]*(/[a-z0-9_]+)*/R\$[a-z]+' \
               | sed 's#/R\$.*##; s#/#.#g' | sort -u || true))
  fi
done
# aapt v1 rejects what aapt2 accepts: <id name=..> (-> <item type="id" ..>), a format= on an
# android: attr inside declare-styleable (dropped), "@id/x" before x is declared (-> "@+id/x").
find "$T/aapt/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name=#<item type="id" name=#g' \
  -e 's#<attr format="[^"]*" name="(android:[A-Za-z]+)"#<attr name="\1"#g' {} +
find "$T/aapt/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +

ASSETS=(); if [ -d src/main/assets ]; then ASSETS=(-A src/main/assets); fi
EXTRA=$(printf '%s\n' "${R_PKGS[@]}" | grep -vx -e android -e "$APP_PKG" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" -F "$T/aapt/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_custom_package=$APP_PKG
PROPS
# Next build copies the AARs afresh, so a changed version never leaves a stale copy behind
# (unpacked copies stay in target/aar-x for inspection).
rm -rf "$T/aar"
