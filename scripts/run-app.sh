#!/usr/bin/env bash
# Start the app under Robolectric as a command-line program (no test run).
#   scripts/run-app.sh                      launch, print the screen, save target/app-screen.png
#   scripts/run-app.sh "click open_second"  "back" ...     run commands, printing the screen after each
#   APP_INTERACTIVE=1 scripts/run-app.sh    then read commands from stdin
set -euo pipefail
cd "$(dirname "$0")/.."
T=${BUILD_DIR:-target}   # BUILD_DIR=target-x: build and run in another folder
mvn -q test-compile dependency:build-classpath -DbuildDir="$PWD/$T" -Dmdep.includeScope=test -Dmdep.outputFile="$T/test-classpath.txt" < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dapp.interactive="${APP_INTERACTIVE:+true}" \
  -cp "$T/test-classes:$T/classes:$(cat "$T/test-classpath.txt")" \
  com.bravitra.data7.tools.AppMain "$@"
