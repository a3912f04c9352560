#!/usr/bin/env bash
# Runs UpdateExample against the stand-ins in stubs/: update files made by UpdateFileMaker, the
# DTCO stand-in behind a socat pty pair (COM8 here <-> the stand-in) and the update server
# stand-in on 127.0.0.1:18080. Usage: bash 001_dtcoupdate/example.sh [R3|R2]
set -euo pipefail
cd "$(dirname "$0")"
generation=${1:-R3}
swum=$([ "$generation" = R2 ] && echo 0200 || echo 0400)
work=$(mktemp -d)
pids=()
trap 'kill "${pids[@]}" 2>/dev/null; wait 2>/dev/null' EXIT

mvn -q -B -f ../pom.xml -DskipTests test-compile dependency:build-classpath \
    -Dmdep.includeScope=test -Dmdep.outputFile="$work/classpath"
cp="target/classes:target/test-classes:../002_tools/target/classes:$(cat "$work/classpath")"
java="java -cp $cp -Dorg.slf4j.simpleLogger.defaultLogLevel=warn"

$java de.obvovan.stubs.UpdateFileMaker "$work/files" "$generation" Secret1 003.004
socat pty,raw,echo=0,link=COM8,ignoreeof pty,raw,echo=0,link="$work/dtco",ignoreeof & pids+=($!)
$java de.obvovan.stubs.UpdateServerStandIn 18080 4711 & pids+=($!)
while [ ! -e "$work/dtco" ] || ! (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; do sleep 0.2; done
$java de.obvovan.stubs.DtcoStandIn "$work/dtco" "$work/received" 12345678 0304 "$swum" 1 & pids+=($!)

$java de.obvovan.adansonia.dtcoupdate.example.UpdateExample 8 "$work/files/UpdateMatrix.xml" Secret1 \
    http://127.0.0.1:18080/ 4711 "$work/transport.key" "$work/results.xml"
cmp "$work/files/base.upf" "$work/received/base.upf"
cmp "$work/files/swum.upf" "$work/received/swum.upf"
echo "The DTCO stand-in received both UPF files unchanged ($work)."
