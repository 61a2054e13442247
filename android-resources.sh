#!/bin/bash
# Compile app + AAR resources with Debian's aapt (v1) against Android 10 framework-res, generate R.java for the app
# package and every AAR package that has resources, and write Robolectric's test_config.properties (as AGP does).
# env: APP_PACKAGE FRAMEWORK_RES BASEDIR TARGET
set -euo pipefail
AARS="$TARGET/aars"; GEN="$TARGET/generated-sources/aapt"; OUT="$TARGET/aapt"; FIXED="$TARGET/aar-res"
rm -rf "$AARS" "$GEN" "$OUT" "$FIXED"; mkdir -p "$AARS" "$GEN" "$OUT" "$FIXED"
python3 - "$TARGET/aar-files" "$AARS" <<'PY'   # one process for ~100 AARs (a 'jar xf' per AAR costs ~0.3 s each)
import os, sys, zipfile
src, dst = sys.argv[1:]
for f in os.listdir(src):
    if f.endswith('.aar'): zipfile.ZipFile(os.path.join(src, f)).extractall(os.path.join(dst, f[:-4]))
PY
S_ARGS=(-S "$BASEDIR/src/main/res"); A_ARGS=()
[ -d "$BASEDIR/src/main/assets" ] && A_ARGS+=(-A "$BASEDIR/src/main/assets")
for d in "$AARS"/*/; do
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$FIXED/$name"
    S_ARGS+=(-S "$FIXED/$name")
  fi
done
python3 "$BASEDIR/aapt1-compat.py" "$FRAMEWORK_RES" "$FIXED/_aapt1_compat" "$FIXED"/*/
S_ARGS+=(-S "$FIXED/_aapt1_compat")
aapt package -f -m --auto-add-overlay --extra-packages via.rider.infra --no-version-vectors \
  -M "$BASEDIR/src/main/AndroidManifest.xml" "${S_ARGS[@]}" "${A_ARGS[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" -F "$OUT/resources.ap_" --output-text-symbols "$OUT"
python3 "$BASEDIR/r-classes.py" "$OUT/R.txt" "$AARS" "$GEN" "$APP_PACKAGE"
mkdir -p "$OUT/assets"
CFG="$TARGET/test-classes/com/android/tools"; mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<EOP
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_merged_assets=${A_ARGS:+$BASEDIR/src/main/assets}${A_ARGS:-$OUT/assets}
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOP
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files ($(du -sh "$GEN" | cut -f1)), $(stat -c %s "$OUT/resources.ap_") bytes apk"
