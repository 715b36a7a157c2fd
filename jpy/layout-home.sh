#!/bin/bash
# Lays out HOME/jpy/ for this machine (x86_64 or arm64): jpyconfig.properties with this machine's
# paths, src/, tmp/, the runner jar (build it first: mvn -B verify) and a link to Debian's jpy
# library (python3-jpy, libpython3.11).
# Usage: jpy/layout-home.sh HOME
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$1/jpy/tmp" "$1/jpy/lib"
jpy=$(cd "$1/jpy" && pwd)
cp -r "$root/jpy/src" "$root/jpy/jpyconfig.properties" "$root/im_jpy_runner/target/im_jpy_runner-jar-with-dependencies.jar" "$jpy/"
ln -sf /usr/lib/python3/dist-packages/jpy.cpython-311-*.so "$jpy/lib/jpy.so"
sed -i -e "s|^jpy.pythonLib=.*|jpy.pythonLib=$(echo /usr/lib/*-linux-gnu/libpython3.11.so.1.0)|" \
	-e "s|^jpy.jdlLib=.*|jpy.jdlLib=$(echo /usr/lib/python3/dist-packages/jdl.cpython-311-*.so)|" "$jpy/jpyconfig.properties"
