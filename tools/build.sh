#!/usr/bin/env bash
# Builds the app with Maven after tools/prepare.py has made the Android libraries and resources
# ready. The arguments are Maven's: `tools/build.sh test` starts the server stand-in and runs the
# tests.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 tools/prepare.py
if [[ " $* " == *" test "* ]]; then
    bash stubs/server/start.sh
fi
mvn -B "$@"
