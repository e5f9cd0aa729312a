#!/usr/bin/env bash
# Run before mvn: puts each AAR's classes into the local Maven repository as its .jar,
# links the app's and the AARs' resources with aapt, and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
repo=${MAVEN_REPO:-$HOME/.m2/repository}
dep=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
out=target/android gen=target/generated-sources/aapt
rm -rf "$out" "$gen" && mkdir -p "$out/aar" "$gen" target/test-classes/com/android/tools

mvn -B -q "$dep:tree" -DoutputFile="$out/tree.txt"
aars=()
for gav in $(sed 1d "$out/tree.txt" | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[^: ]+' | sed 's/:jar:/:/' | sort -u); do
  IFS=: read -r g a v <<<"$gav"
  grep -q '<packaging>aar</packaging>' "$repo/${g//.//}/$a/$v/$a-$v.pom" && aars+=("$gav")
done

{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
  for gav in "${aars[@]}"; do IFS=: read -r g a v <<<"$gav"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done
  echo '</dependencies></project>'; } > "$out/pom.xml"
mvn -B -q -f "$out/pom.xml" "$dep:resolve"

res=() pkgs=()
for gav in "${aars[@]}"; do
  IFS=: read -r g a v <<<"$gav"
  dir="$repo/${g//.//}/$a/$v" d="$out/aar/$g.$a"
  unzip -qo "$dir/$a-$v.aar" -d "$d"
  mkdir "$d/classes"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [[ -f $j ]] && unzip -qo "$j" -d "$d/classes"; done
  jar cf "$dir/$a-$v.jar" -C "$d/classes" .
  [[ -d $d/res ]] && res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done

# aapt v1 knows neither <id name="x"/> nor Android 12's android:lStar.
find "$out/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J "$gen" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
rm "$gen/app/barrera/R.java"

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.barrera\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
