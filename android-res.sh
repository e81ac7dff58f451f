#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every
# AAR to target/aar/ (test-scoped ones, e.g. androidx.test:monitor, to target/aar-test/).
#   $1 = ${java.home} (its bin/jar unpacks, its include/ serves the optional JNI part)
set -euo pipefail
cd "$(dirname "$0")"
JHOME=$1; JAR=$JHOME/bin/jar; [ -x "$JAR" ] || JAR=jar
T=$PWD/target; GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FRAMEWORK ]; then
  echo "android-res.sh: needs 'apt-get install -y aapt android-framework-res'" >&2; exit 1
fi

# 1. unpack X.aar into X/; extract its classes.jar (+ libs/*.jar) into target/classes
#    (main AARs) or target/test-classes (test AARs), which puts them on the class path
unpack() {  # $1 = folder with the .aar files, $2 = class output folder
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && "$JAR" xf "$a")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$2" && "$JAR" xf "$j"); fi
    done
  done
}
unpack "$T/aar" "$T/classes"
if [ -d "$T/aar-test" ]; then unpack "$T/aar-test" "$T/test-classes"; fi

# 2. one aapt run: app res/ first (wins), then every AAR's res/ (overlays); -m -J writes
#    <package>/R.java for the manifest's package and for every AAR package with an R.txt
RES=(); PKGS=()
for d in "$T"/aar/*/; do
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
ASSETS=(); if [ -d src/main/assets ]; then ASSETS=(-A src/main/assets); fi
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay -I $FRAMEWORK \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$GEN" -F "$T/resources.ap_"

# 3. tell Robolectric where the binary resources are (read by RobolectricTestRunner from the test class path)
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS

# 4. the card engine's stand-in (stubs/bcrengine, C over JNI) -> target/native/libBCREngine.so
if compgen -G "stubs/bcrengine/*.c" >/dev/null; then
  mkdir -p "$T/native"
  gcc -shared -fPIC -O2 -I"$JHOME/include" -I"$JHOME/include/linux" -o "$T/native/libBCREngine.so" \
    stubs/bcrengine/*.c $(pkg-config --cflags --libs tesseract lept)
fi
