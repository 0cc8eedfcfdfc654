#!/bin/bash
# Unpacks the AndroidX and billing libraries and builds R and the resource table that Robolectric loads.
# Usage: bash aapt.sh [build directory, default target]
set -e
t=${1:-target}; res="-S src/main/res"; pk=""
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $t/classes
  [ -d $d/res ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml); pk="$pk:$p"
done
rm -rf $t/assets && cp -r src/main/assets $t/assets && bash words.sh $t/assets
aapt package -f -m --auto-add-overlay --non-constant-id -J $t/generated-sources/r -M src/main/AndroidManifest.xml $res -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pk#:} -A $t/assets -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obnevo.eruditeng
P
