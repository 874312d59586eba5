#!/usr/bin/env bash
# The start: builds the app, starts the backend stand-in and the app in Robolectric against it on
# 127.0.0.1, and prints the screen reached with its visible texts.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -E '^(Screen reached|  )'
