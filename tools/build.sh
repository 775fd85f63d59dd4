#!/usr/bin/env bash
# Builds the app with Maven after tools/prepare.py has made the Android libraries and resources
# ready. The arguments are Maven's: `tools/build.sh test` starts the server stand-in, runs the
# tests and stops the server again, pass or fail.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 tools/prepare.py
if [[ " $* " == *" test "* ]]; then
    bash stubs/server/start.sh
    trap 'bash stubs/server/start.sh stop' EXIT
fi
mvn -B "$@"
