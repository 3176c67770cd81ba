#!/usr/bin/env bash
# Builds the Android parts Maven can't: unpacks the AARs (classes to target/classes or, for test
# AARs, target/test-classes), compiles the resources with aapt and the AIDL with aidl into $1, and
# writes the test_config.properties through which Robolectric finds the resources.
set -euo pipefail
gen=$1
t=target
mkdir -p "$gen" $t/aarx $t/classes $t/test-classes/com/android/tools
res="" pkgs=""
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for a in $t/aar/$scope/*.aar; do
    d=$t/aarx/$(basename "$a" .aar)
    rm -rf "$d"; unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
    if [ $scope = main ]; then
      [ -d "$d/res" ] && res="$res -S $d/res"
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F $t/app.ap_ --extra-packages "${pkgs#:}"
# The app's own R is the hand-written src/main/java/com/example/lockertest/R.java.
rm "$gen/com/example/lockertest/R.java"
aidl --lang=java -Istubs/aidl -o"$gen" stubs/aidl/com/zhilai/commondriver/IAidlInterface.aidl
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.lockertest
P
