#!/bin/sh
# Stages the compiled part of src/main/java into target/staged-src (every file but those listed in
# tools/not-compiled.txt), unpacks the AAR dependencies that maven-dependency-plugin copied to
# target/aars (their classes go into target/classes), and links src/main/res with their resources
# (and src/main/assets) through aapt into R.java files and target/resources.ap_, which Robolectric loads.
set -e
T=target
APP=cn.telleto.android.digitize.sw_scjscd_10033
rm -rf $T/staged-src && mkdir -p $T/staged-src
grep -v '^#' tools/not-compiled.txt | sed '/^$/d' > $T/not-compiled.lst
cp -r src/main/java/. $T/staged-src && (cd $T/staged-src && xargs rm -f < ../not-compiled.lst)
# stubs/ goes into the app but for stubs/server, the stand-in server the tests start.
rm -rf $T/staged-stubs && cp -r stubs $T/staged-stubs && rm -rf $T/staged-stubs/server
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar $T/classes $T/generated-sources/r
S="" P="welderex.hub:com.welderex.account"
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename $a .aar)
  mkdir -p $d && (cd $d && unzip -qo ../../../$a)
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -qo ../../$d/classes.jar)
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    grep -rl '<id ' $d/res | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S \
  --extra-packages "$P" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
# welderex.hub.R2 is the same table under the name the code's annotations use.
sed 's/\bclass R\b/class R2/' $T/generated-sources/r/welderex/hub/R.java > $T/generated-sources/r/welderex/hub/R2.java
# The stand-in for the app's native library (stubs/native), loaded through java.library.path.
J=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p $T/native && gcc -shared -fPIC -O2 -I"$J/include" -I"$J/include/linux" -o $T/native/libhdhublib.so stubs/native/hdhublib.c
# The lexicon engine's stand-in (stubs/native/hdlex.c) and the empty libhdmdblib LexiconNative loads before it.
gcc -shared -fPIC -O2 -I"$J/include" -I"$J/include/linux" -o $T/native/libhdlex.so stubs/native/hdlex.c
gcc -shared -fPIC -o $T/native/libhdmdblib.so -x c /dev/null
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=$APP
P
