#!/usr/bin/env bash
# Explodes the AAR dependencies, puts their classes on the class path, and runs aapt once
# to make R.java (app and libraries) and the resources apk that Robolectric reads.
# Usage: resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools"

explode() { # <aar> <classes dir>
  local aar=$1 out=$2 dir=$aars/$(basename "$1" .aar)
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 rejects some newer library resource forms
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<attr format="[^"]*" name="(android:[A-Za-z]+)"#<attr name="\1"#g' \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
      find "$dir/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
    fi
    touch "$dir/.done"
  fi
  if [ ! -f "$dir/.unpacked-$(basename "$out")" ]; then
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d "$out" -x 'META-INF/*'; done
    touch "$dir/.unpacked-$(basename "$out")"
  fi
  echo "$dir"
}

main_list=$(tr ':' '\n' < "$target/aars-main.txt" | grep -v '^$' || true)
test_list=$(tr ':' '\n' < "$target/aars-test.txt" | grep -v '^$' || true)
res_args=(); packages=()
for aar in $main_list; do
  dir=$(explode "$aar" "$target/classes")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
for aar in $test_list; do
  grep -qxF "$aar" <<< "$main_list" && continue
  explode "$aar" "$target/test-classes" > /dev/null
done

# assets: the app's own first, then the libraries'
assets=$target/assets; rm -rf "$assets"; mkdir -p "$assets"
for aar in $main_list; do
  dir=$aars/$(basename "$aar" .aar)
  [ -d "$dir/assets" ] && cp -rn "$dir/assets/." "$assets/" 2>/dev/null || true
done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"

gen=$target/r-tmp; rm -rf "$gen"; mkdir -p "$gen" "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$assets" \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# copy only the R.java files that changed, to keep rebuilds fast
(cd "$gen" && find . -name '*.java') | while read -r f; do
  if ! cmp -s "$gen/$f" "$target/generated-sources/r/$f"; then
    mkdir -p "$(dirname "$target/generated-sources/r/$f")"; cp "$gen/$f" "$target/generated-sources/r/$f"
  fi
done

# view binding classes for the layouts the code binds
rm -rf "$target/generated-sources/r/com/fenlatro/simul/databinding"
python3 "$base/scripts/viewbinding.py" "$base/src/main/res/layout" "$base/src/main/java" "$target/generated-sources/r"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.fenlatro.simul
PROPS
