#!/usr/bin/env bash
# Android build steps that Maven has no plugin for; pom.xml runs it in generate-sources.
#   build/android.sh TARGET_DIR FRAMEWORK_RES_APK JARJAR_CLASSPATH
# 1. unpacks the AARs that maven-dependency-plugin copied to TARGET/aar/{main,test} and puts their
#    classes into TARGET/classes (main) or TARGET/test-classes (test);
# 2. rewrites appintro's support-library classes to androidx (jarjar);
# 3. runs aapt: R classes for the app and every library with resources, and the resource apk;
# 4. writes the test_config.properties that Robolectric reads.
set -euo pipefail
target=$1 framework=$2 jarjar_cp=$3
root=$(pwd)
unpacked=$target/aar/unpacked

rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

packages=()
res_dirs=()
for scope in main test; do
  [ "$scope" = main ] && classes=$target/classes || classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    unzip -qo "$aar" -d "$dir"
    if [[ $name == appintro-* ]]; then
      java -cp "$jarjar_cp" org.pantsbuild.jarjar.Main process "$root/build/jetify.rules" \
        "$dir/classes.jar" "$dir/classes-androidx.jar"
      mv "$dir/classes-androidx.jar" "$dir/classes.jar"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      # Forms that Debian's aapt (v1) rejects: <id name=..>, a format on android: attrs inside
      # styleables, and forward @id/ references.
      find "$dir/res" -name '*.xml' -exec perl -pi -e '
        s/<id name=/<item type="id" name=/g;
        s/(<attr) format="[^"]*" (name="android:[^"]*")/$1 $2/g;
        s/(<attr name="android:[^"]*") format="[^"]*"/$1/g;
        s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};' {} +
      res_dirs+=(-S "$dir/res")
    fi
    if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$root/src/main/res" "${res_dirs[@]}" -A "$root/src/main/assets" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=de.sytetia.app
EOF
