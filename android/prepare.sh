#!/usr/bin/env bash
# Run by the pom before compiling: fetches the libraries of android/deps.txt, unzips their classes
# into target/classes (test-only ones into target/test-classes) and links all resources with aapt.
set -euo pipefail
d=target/android
if [ ! -f $d/fetched ]; then
  rm -rf $d; mkdir -p $d/res $d/aar target/classes target/test-classes
  # A throw-away pom names every library with its type and no transitives.
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    grep -v '^#' android/deps.txt | while IFS=': ' read -r g a v type scope; do
      [ "$scope" = test ] && echo "$a-$v.$type" >> $d/test-only
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'; } > $d/pom.xml
  mvn -q -f $d/pom.xml dependency:copy-dependencies -DoutputDirectory=lib
  for f in $d/lib/*; do
    n=$(basename "$f"); out=target/classes
    grep -qx "$n" $d/test-only && out=target/test-classes
    if [ "${n##*.}" = aar ]; then
      x=$d/aar/${n%.aar}; unzip -qo "$f" -d "$x"
      jars=$(ls "$x"/classes.jar "$x"/libs/*.jar 2>/dev/null || true)
      [ -d "$x/res" ] && mv "$x/res" $d/res/"${n%.aar}"
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1 >> $d/packages
    else jars=$f; fi
    for j in $jars; do unzip -qo "$j" -d $out -x 'module-info.class' 'META-INF/versions/*'; done
  done
  # aapt of Android 10 knows neither <id> elements nor android:lStar.
  find $d/res -name 'values*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  touch $d/fetched
fi
gen=target/generated-sources/r; mkdir -p $gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  $(for r in $d/res/*; do echo "-S $r"; done) --extra-packages "$(sort -u $d/packages | paste -sd:)" \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen -F target/resources.ap_
sed -i 's/\(int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' \
  $gen/androidx/core/R.java
mkdir -p target/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
