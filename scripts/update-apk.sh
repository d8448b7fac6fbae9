#!/usr/bin/env bash
# The app update that the replacement server offers (stubs/stubserver/AppRoutes.kt): the app's own manifest and resources
# packaged by Debian's aapt at a newer version, as TARGET/app-updates/tai-NAME.apk. It carries no code and no signature.
# Called by exec-maven-plugin in generate-test-resources: update-apk.sh BASEDIR TARGET VERSION_CODE VERSION_NAME
set -euo pipefail
BASEDIR=$1
TARGET=$2
CODE=$3
NAME=$4
OUT=$TARGET/app-updates/tai-$NAME.apk
mkdir -p "$(dirname "$OUT")"
rm -f "$OUT"
"${AAPT:-aapt}" package -f -M "$BASEDIR/src/main/AndroidManifest.xml" -S "$BASEDIR/src/main/res" \
  -I "${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}" \
  --version-code "$CODE" --version-name "$NAME" --replace-version -F "$OUT"
[ -f "$OUT" ] || { echo "aapt made no $OUT" >&2; exit 1; }
echo "update-apk: wrote $OUT (versionCode $CODE)"
