#!/bin/sh
# Build helper that Maven runs in generate-sources (Maven puts no AAR on a class path, and has no
# Android tools): unzips each AAR's classes into target/classes (test-only AARs into
# target/test-classes), then runs Debian's aapt v1 over the app's and the AARs' resources, giving
# the libraries' R classes in target/generated-sources/aapt and target/resources.ap_ for Robolectric.
# The app's own R stays the hand-written src/main/java/com/tordavex/finance/R.java.
set -e
cd target
rm -rf aar-lib generated-sources/aapt && mkdir -p aar-lib/ids/values classes test-classes generated-sources/aapt
first="" libres="" packages=""
for aar in aar/*.aar aar-test/*.aar; do
  name=$(basename "$aar" .aar) dir=aar-lib/$name
  unzip -qo "$aar" -d "$dir"
  out=classes; [ "${aar%%/*}" = aar ] || out=test-classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  [ -d "$dir/res" ] || continue
  # aapt v1 knows API 29: drop res dirs for API 30 and up, and rewrite aapt2-only value forms.
  rm -rf "$dir"/res/*-v3[0-9]*
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr name="\(android:[A-Za-z]*\)" format="[^"]*"/<attr name="\1"/g' \
    -e 's/<attr format="[^"]*" name="\(android:[A-Za-z]*\)"/<attr name="\1"/g' {} +
  # Layouts may name an @id before its @+id: declare every id the AAR's layouts use.
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$dir/res" | sort -u | sed 's|@+id/\(.*\)|<item type="id" name="\1"/>|' >> aar-lib/ids.txt || true
  case $name in material-*) first="-S $dir/res $first" ;; appcompat-1*) first="$first -S $dir/res" ;;
    *) libres="$libres -S $dir/res" ;; esac
  [ -s "$dir/R.txt" ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
{ echo '<resources>'; sort -u aar-lib/ids.txt; echo '</resources>'; } > aar-lib/ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $first $libres -S aar-lib/ids \
  --extra-packages "${packages#:}" -J generated-sources/aapt -F resources.ap_
rm generated-sources/aapt/com/tordavex/finance/R.java
