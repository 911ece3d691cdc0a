#!/usr/bin/env bash
# Compile-checks the given Java files against the app's full class path (after one Maven build of target/).
# Usage: build/check.sh FILE.java [...]
base=$(cd "$(dirname "$0")/.." && pwd)
tmp=$(mktemp -d)
cp="$(cat "$base/target/deps.txt"):$base/target/classes"
for j in ~/.m2/repository/org/robolectric/robolectric/4.18.1/*.jar ~/.m2/repository/junit/junit/4.13.2/*.jar; do cp="$cp:$j"; done
javac -nowarn -encoding UTF-8 -d "$tmp" -cp "$cp" -implicit:none \
    -sourcepath "$base/src/main/java:$base/stubs:$base/target/generated-sources/r:$base/src/test/java" "$@" 2>&1 | grep -v '^Note:'
rm -rf "$tmp"
