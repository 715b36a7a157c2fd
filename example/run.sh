#!/bin/bash
# The start: lays out a home under target/ and runs a JavaScript file in Rhino's shell, which plays
# the host platform's JavaScript engine, with PythonEasyUtil defined as the host defines it.
# The stand-ins' settings are system properties; more can be given in JAVA_OPTS.
# Usage (after mvn -B verify): example/run.sh SCRIPT.js
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
home=$root/target/example-home
bash "$root/jpy/layout-home.sh" "$home"
exec java -cp "$root/im_python_bridge/target/classes:$root/im_python_bridge/target/dependency/*" $JAVA_OPTS \
	-DServerContext.HomeDirectoryPath="$home" -DServerContext.WorkDirectoryPath="$home/work" \
	-DServerContext.LogDirectoryPath="$home/log" -DPublicStorage.Root="$home/storage" \
	-DTenantDatabase.Url="jdbc:h2:$home/tenant" \
	org.mozilla.javascript.tools.shell.Main \
	-e "defineClass('jp.co.eldeto.digi_biz.im_python_bridge.javascript.imapi.PythonEasyUtilObject')" "$1"
