#!/bin/sh
# Unzips each AAR's classes into target/classes and runs Debian's aapt over the app's and the AARs' resources,
# making ua.in.citybus.sumy.R, the libraries' R classes and target/resources.ap_ (with the app's assets).
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/classes $t/aar-x $t/generated-sources/r $t/assets
res="-S src/main/res" pkgs=""
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then res="$res -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
# The database asset is zipped from its readable JSON.
rm -rf $t/assets && mkdir -p $t/assets/databases
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/
(cd src/main/data/sumy && zip -qX ../../../../$t/assets/databases/sumy.zip routes.json stops.json)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res -A $t/assets \
  --extra-packages "${pkgs#:}" -J $t/generated-sources/r -F $t/resources.ap_
