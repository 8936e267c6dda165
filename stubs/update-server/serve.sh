#!/bin/sh
# Stand-in for the update server of the program's maker, a host that is not here.
# Serves the folder $1 at http://localhost:${2:-8765}/ with Python's file server. That folder holds a
# newer version: version.properties (version=<its version>) and update.tar.gz (its files, paths
# relative to the installation, e.g. plugins/<id>_<version>/...). The program looks there when
# update/update.settings of its installation says updateURL=http://localhost:8765/
cd "$1" && exec python3 -m http.server "${2:-8765}" --bind 127.0.0.1
