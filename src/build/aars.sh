#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar/main and target/aar/test: their classes go to
# target/classes and target/test-classes, their resources are compiled by aapt with the app's into
# target/resources.apk, and the R classes of their packages are written. The app's own R.java
# stays in src/main/java; public.xml pins the ids that it gives.
set -e
framework_res="$1"
res_dirs=""
packages=""
for scope in main test; do
  classes=target/classes
  [ $scope = test ] && classes=target/test-classes
  mkdir -p $classes
  for aar in target/aar/$scope/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -q -o "$aar" classes.jar R.txt AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $classes
    if [ -d "$dir/res" ]; then
      # aapt knows ids only as items, and no attribute newer than the framework it links against.
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
      res_dirs="$res_dirs -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
      packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
  done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res_dirs \
  -A src/main/assets -I "$framework_res" -J target/generated-sources/r \
  -F target/resources.apk --extra-packages "${packages#:}"
rm target/generated-sources/r/com/example/helpdisp/R.java
