#!/bin/bash
# Android glue for a plain-Maven build; exec-maven-plugin runs it in generate-sources.
# In : target/aar-main.txt, target/aar-test.txt - ':'-separated AAR paths in Maven's dependency
#      order, written just before by maven-dependency-plugin:build-classpath.
# Out: classes of runtime AARs in target/classes, of test-only AARs in target/test-classes;
#      app + AAR resources merged by aapt v1 into target/app.ap_ (read by Robolectric through
#      src/test/resources/com/android/tools/test_config.properties); R classes for the app and
#      for every AAR package that has an R, compiled into target/classes.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk   # Debian android-framework-res, API 29
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar" "$T/gen"
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  IFS=: read -r -a aars < <(cat "$T/aar-$scope.txt"; echo)
  for f in "${aars[@]}"; do
    [ -n "$f" ] || continue
    d=$T/aar/$(basename "$f" .aar)
    [ -d "$d" ] && continue                      # a runtime AAR, already done for main
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$out"
    done
    if [ -d "$d/res" ]; then
      # aapt v1 knows neither aapt2's <id name=".."/> shorthand nor a format on an android: attr;
      # android:lStar (API 31, androidx.core >= 1.7) becomes a local attr whose R field keeps its name
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
      # ... and wants @+id/ for an id used before it is declared
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --version-code 1 --version-name 1.0 -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I "$FW" -J "$T/gen" -F "$T/app.ap_" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
# BuildConfig, as the Android build would generate it
mkdir -p "$T/gen/com/obrinia"
printf 'package com.obrinia;\npublic final class BuildConfig {\n  public static final boolean DEBUG = true;\n  public static final String APPLICATION_ID = "com.obrinia";\n  public static final String BUILD_TYPE = "debug";\n  public static final int VERSION_CODE = 1;\n  public static final String VERSION_NAME = "1.0";\n}\n' > "$T/gen/com/obrinia/BuildConfig.java"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/gen" -name R.java) "$T/gen/com/obrinia/BuildConfig.java"
echo "android glue: $((${#res[@]} / 2)) AAR res dirs merged, $((${#pkgs[@]} + 1)) R packages"
