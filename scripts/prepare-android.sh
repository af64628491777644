#!/usr/bin/env bash
# Android resource + AAR preparation for the Maven build (called by exec-maven-plugin in
# generate-sources, after maven-dependency-plugin has copied the AARs to target/aars/{main,test}).
#  1. unpacks each AAR; puts its classes.jar (and libs/*.jar) classes into target/classes
#     (main AARs) or target/test-classes (androidx.test AARs), so Kotlin/javac/surefire see them;
#  2. runs Debian's aapt (API 29 framework-res) over the app's res + every library res folder,
#     writes target/resources.ap_ and R.java for every library package (--extra-packages);
#  3. checks that aapt gave every shipped resource the id the hand-written app R.java gives it
#     (R.java entries with no resource file are skipped), then drops aapt's app R;
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources).
# Usage: prepare-android.sh <basedir> <build-dir>
set -euo pipefail
base=$(cd "${1:?basedir}" && pwd); out=$(mkdir -p "${2:?build dir}" && cd "$2" && pwd)
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest="$base/src/main/AndroidManifest.xml"
gen="$out/generated-sources/aapt"
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install -y android-framework-res" >&2; exit 1; }
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)

x="$out/aar-unpacked"
rm -rf "$x" "$gen"; mkdir -p "$x" "$gen" "$out/classes" "$out/test-classes"

res_args=(); pkgs=()
for scope in main test; do
  [ "$scope" = main ] && dest="$out/classes" || dest="$out/test-classes"
  for aar in "$out/aars/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d="$x/$scope/$(basename "$aar" .aar)"; mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$dest" && jar xf "$j" && rm -f META-INF/MANIFEST.MF)
    done
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt 1 predates the <id name=".."/> shorthand; spell it <item type="id" .../>.
      # android:lStar (API 31, androidx.core >= 1.7) is unknown to API-29 framework-res: declare a
      # local float attr named android_lStar instead, so R.styleable.ColorStateListItem_android_lStar
      # (read by androidx.core's ColorStateListInflaterCompat) still exists.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$gen" -F "$out/resources.ap_"

# Keep the hand-written app R.java: every shipped resource must get its id there (res/values/public.xml).
hand="$base/src/main/java/${app_pkg//.//}/R.java"
genr="$gen/${app_pkg//.//}/R.java"
if [ -f "$hand" ]; then
  bad=0
  while read -r t name id; do
    g=$(awk -v t="$t" '$0 ~ "class "t" \\{" {f=1} f && /^    }/ {f=0} f' "$genr" | grep -o "int $name=0x[0-9a-f]*" | cut -d= -f2 || true)
    [ -z "$g" ] || [ "$g" = "$id" ] || { echo "R id mismatch: $t.$name hand-written=$id aapt=${g:-missing}" >&2; bad=1; }
  done < <(awk '/static final class/ {t=$5} /static (final )?int / {gsub(";","",$NF); print t, $(NF-2), $NF}' "$hand")
  [ "$bad" = 0 ] || exit 1
  rm -f "$genr"
fi

props="$out/test-classes/com/android/tools/test_config.properties"
mkdir -p "$(dirname "$props")"
cat > "$props" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "prepare-android: ${#pkgs[@]} library R packages, resources in $out/resources.ap_"
