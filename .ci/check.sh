#!/bin/bash
# Development aid: compiles the whole tree with javac into a private folder and prints the errors,
# optionally only those in files whose path matches the given pattern (grep -E).
# Usage: bash .ci/check.sh [PATH_PATTERN]
cd "$(dirname "$0")/.."
out=$(mktemp -d)
[ -s /tmp/midalor-cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=/tmp/midalor-cp.txt >/dev/null
mkdir -p "$out/r"
vpi=~/.m2/repository/com/viewpagerindicator/library/2.4.1/library-2.4.1.apklib
[ -f $vpi ] || mvn -q -B dependency:get -Dartifact=com.viewpagerindicator:library:2.4.1:apklib >/dev/null
unzip -q -o $vpi 'src/*' 'res/*' -d "$out/viewpagerindicator"
sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' "$out/viewpagerindicator/src/com/viewpagerindicator/IcsLinearLayout.java"
bash .ci/aapt.sh "$PWD" "$out" /usr/share/android-framework-res/framework-res.apk >/dev/null 2>&1 || echo "aapt failed"
javac -nowarn -proc:none -Xmaxerrs 10000 -d "$out/classes" -cp "$(cat /tmp/midalor-cp.txt)" \
  $(find 001_midalor 002_midalor 003_ane 004_bigfishscenepack stubs "$out/generated-sources" "$out/viewpagerindicator/src" -name '*.java') > "$out/log" 2>&1
if [ -n "$1" ]; then
  awk -v pat="$1" '/^[^ ].*\.java:[0-9]+: error/ {show = ($0 ~ pat)} show' "$out/log"
else
  cat "$out/log"
fi
echo "total errors in tree: $(grep -c ': error' "$out/log")"
rm -rf "$out"
