#!/bin/bash
# Remakes app/excluded.txt: starts from an empty list, compiles from scratch, adds every
# src/main/java file with a compile error, and repeats until the build compiles. Run from the
# checkout root after one online build (it compiles offline). Log of the last round: target-build.log
root=$(git rev-parse --show-toplevel); cd "$root"
: > app/excluded.txt
for i in $(seq 1 40); do
  rm -rf app/target/classes
  if timeout 900 mvn -B -q -o compile > target-build.log 2>&1; then echo "clean after round $i; excluded: $(wc -l < app/excluded.txt)"; exit 0; fi
  new=$(grep -oE '^\[ERROR\] (file://)?/[^ ]*/app/target/included-sources/[^:]+\.(kt|java)' target-build.log | sed -E 's#.*/included-sources/##' | sort -u)
  if [ -z "$new" ]; then echo "build fails without file errors:"; grep ERROR target-build.log | head -20; exit 1; fi
  added=0; stubs=""
  for f in $new; do if [ -f "src/main/java/$f" ]; then echo "$f" >> app/excluded.txt; added=$((added+1)); else stubs="$stubs $f"; fi; done
  sort -u app/excluded.txt -o app/excluded.txt
  echo "round $i: +$added excluded, total $(wc -l < app/excluded.txt)"
  if [ -n "$stubs" ]; then echo "errors in files outside src/main/java (fix them):$stubs"; grep -E "included-sources/($(echo $stubs | sed 's/ /|/g'))" target-build.log | head -20; exit 1; fi
done
