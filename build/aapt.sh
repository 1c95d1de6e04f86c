#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aar, puts their classes into target/classes
# and links the app's resources with theirs: R.java for every package, and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; res=(-S src/main/res); pkgs=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  # the test runner's own AARs (androidx.test.*) go to the test class path, the app's libraries to the app's
  case ${aar##*/} in androidx.test.*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
