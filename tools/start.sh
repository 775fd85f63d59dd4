#!/usr/bin/env bash
# Starts the app: the server stand-in, then the launcher activity under Robolectric, which writes
# a PNG of the screen and prints its path.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/build.sh -q test -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false -Dscreenshot="$PWD/target/start-screen.png"
