#!/bin/sh
# Run by Maven (generate-sources) from the project root. Puts the classes of each AAR where an APK
# would carry them, then packages the app's resources and assets with the libraries' resources
# that PlayerView needs, and writes those libraries' R classes. The app's R.java is committed.
set -e
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
unpack() {
  mkdir -p "$2"
  for archive in "$1"/*.aar; do
    [ -e "$archive" ] || continue
    folder=${archive%.aar}
    rm -rf "$folder"; mkdir "$folder"
    (cd "$folder" && jar xf "../$(basename "$archive")")
    if [ -f "$folder/classes.jar" ]; then (cd "$2" && jar xf "$OLDPWD/$folder/classes.jar"); fi
  done
}
unpack target/aar target/classes
unpack target/aar-test target/test-classes
# aapt 1 knows the attributes of API 29 only: the API 31 ones come from a package of their own.
aapt package -f -x -M scripts/framework-api31/AndroidManifest.xml -S scripts/framework-api31/res \
  -F target/framework-api31.apk
rm -rf target/generated-sources/aapt; mkdir -p target/generated-sources/aapt
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -S target/aar/media3-ui/res \
  -S target/aar/recyclerview/res -S target/aar/core/res -S target/aar/customview-poolingcontainer/res \
  --auto-add-overlay -A src/main/assets -I "$framework" -I target/framework-api31.apk -J target/generated-sources/aapt \
  -F target/welnodor.apk \
  --extra-packages androidx.media3.ui:androidx.recyclerview:androidx.core:androidx.customview.poolingcontainer
rm target/generated-sources/aapt/com/welnodor/app/R.java
