#!/usr/bin/env bash
# Runs ToolsExample: a keystore made with keytool, a Samba share started on 127.0.0.1:445 (see
# samba.sh) holding one file, and the JavaFX toolkit under Xvfb. Usage: bash 002_tools/example.sh
set -euo pipefail
cd "$(dirname "$0")"
work=$(mktemp -d)
trap 'bash samba.sh stop "$work/samba" 2>/dev/null || true' EXIT

mvn -q -B -f ../pom.xml -pl 002_tools -DskipTests test-compile dependency:build-classpath \
    -Dmdep.includeScope=test -Dmdep.outputFile="$work/classpath"
keytool -genkeypair -keystore "$work/example.jks" -storetype JKS -storepass Store-Secret1 -keypass Store-Secret1 -alias example \
    -keyalg RSA -keysize 2048 -dname CN=example -validity 2
bash samba.sh start "$work/samba" smbexample Smb-Secret1
echo "A report on the Samba share" > "$work/samba/share/report.txt"

xvfb-run -a java -cp "target/classes:target/test-classes:$(cat "$work/classpath")" \
    -Dorg.slf4j.simpleLogger.defaultLogLevel=warn de.obvovan.tools.example.ToolsExample \
    "$work/example.jks" Store-Secret1 example "$work" '\\127.0.0.1\share\report.txt' smbexample Smb-Secret1
