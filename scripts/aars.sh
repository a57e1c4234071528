#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that maven-dependency-plugin copied to target/aar
# (classes.jar and libs/*.jar into target/classes, or target/test-classes for tests), then links the
# app's resources with theirs by aapt into target/resources.ap_ and compiles the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
res=() packages=()
for scope in main test; do
  out=target/classes
  [ "$scope" = test ] && out=target/test-classes
  mkdir -p "$out"
  for aar in target/aar/"$scope"/*.aar; do
    dir=target/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -n "$(ls -A "$dir"/res 2>/dev/null)" ]; then
      # aapt 10 knows neither the short <id name="x"/> nor android:lStar.
      find "$dir"/res -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res+=(-S "$dir"/res)
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"/AndroidManifest.xml | head -1)")
    fi
  done
done
rm -rf target/aapt && mkdir -p target/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/aapt -F target/resources.ap_
javac -nowarn -d target/classes $(find target/aapt -name R.java)
