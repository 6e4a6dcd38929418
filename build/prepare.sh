#!/usr/bin/env bash
# Android part of the Maven build (pom.xml runs it in generate-sources):
# unpacks the AARs (classes into target/classes, resources beside), makes R with Debian's aapt
# from src/main/res and the AARs' resources, and writes the argument files for kotlinc and javac:
# src/main/java less sources-left-out.txt, stubs/ and the generated R sources.
set -euo pipefail
pkg=$1
t=target
fw=/usr/share/android-framework-res/framework-res.apk
# App classes are compiled afresh each build; library classes live apart in aar-classes, so no
# class of an earlier build can stand in for a source that is now left out.
rm -rf $t/kotlin-classes $t/classes
mkdir -p $t/aar $t/aar-classes $t/classes $t/generated-sources/r $t/assets $t/kotlin-classes

for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  [ -e "$d/.done" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/MANIFEST.MF' -d $t/aar-classes 2>/dev/null || true
  done
  if [ -d "$d/res" ]; then
    # three forms aapt v1 cannot read
    find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/(<attr name="android:[A-Za-z]+")[[:space:]]+format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*"[[:space:]]+(name="android:)/<attr \1/g'
    find "$d/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's/"@id\//"@+id\//g'
  fi
  touch "$d/.done"
done

# AARs only the tests use (androidx.test): their classes go on the test class path
mkdir -p $t/test-aar-classes
for a in $t/test-aars/*.aar; do
  if [ ! -e "$t/aars/$(basename "$a")" ]; then
    unzip -q -o -p "$a" classes.jar > $t/test-aar.jar
    unzip -q -o $t/test-aar.jar -x 'META-INF/*' -d $t/test-aar-classes
    rm -f $t/test-aar.jar
  fi
done

# the native libraries the app loads, as empty stand-ins built for this machine
mkdir -p $t/native
[ -f $t/native/libTrustWalletCore.so ] || gcc -shared -fPIC -o $t/native/libTrustWalletCore.so build/native/empty.c
[ $t/native/libnative-lib.so -nt build/native/native-lib.c ] || gcc -shared -fPIC -o $t/native/libnative-lib.so build/native/native-lib.c

res_args=(-S src/main/res)
extra=()
for d in $t/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && extra+=("$p")
  fi
done
rm -rf $t/generated-sources/r; mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$fw" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_

# the sources: src/main/java less the list, stubs/, R
sed -E 's/[[:space:]]*#.*//; /^[[:space:]]*$/d' sources-left-out.txt | sort -u > $t/left-out.txt
roots=(src/main/java); [ -d stubs ] && roots+=(stubs)
{ find "${roots[@]}" -type f \( -name '*.kt' -o -name '*.java' \) | sort | comm -23 - $t/left-out.txt
  find $t/generated-sources/r -name '*.java'; } > $t/sources.txt
cp=$(pwd)/$t/aar-classes:$(cat $t/classpath.txt)
plugins=$t/kotlin-plugins
{
  echo "-d"; echo "$t/kotlin-classes"
  echo "-cp"; echo "$cp"
  echo "-jvm-target"; echo "11"
  echo "-no-stdlib"; echo "-no-reflect"; echo "-nowarn"
  echo "-Xskip-metadata-version-check"
  echo "-Xnullability-annotations=@android.annotation:warn"
  echo "-Xplugin=$plugins/kotlin-android-extensions.jar"
  echo "-Xplugin=$plugins/kotlin-serialization.jar"
  echo "-P"; echo "plugin:org.jetbrains.kotlin.android:package=$pkg"
  echo "-P"; echo "plugin:org.jetbrains.kotlin.android:experimental=true"
  echo "-P"; echo "plugin:org.jetbrains.kotlin.android:variant=main;$(pwd)/src/main/res"
  cat $t/sources.txt
} > $t/kotlinc.args
{
  echo "-d"; echo "$t/classes"
  echo "-cp"; echo "$(pwd)/$t/kotlin-classes:$cp"
  echo "--release"; echo "11"
  echo "-encoding"; echo "UTF-8"
  echo "-nowarn"; echo "-proc:none"; echo "-Xmaxerrs"; echo "100000"
  grep '\.java$' $t/sources.txt
} > $t/javac.args
