#!/usr/bin/env bash
# Runs the example: starts the database stand-in, builds the library, then compiles and runs the example
# (outside the library's jar) against it.
set -euo pipefail
cd "$(dirname "$0")/../.."
bash stubs/oracle-db/start.sh
mvn -B -q compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/example.classpath
cp="target/classes:$(cat target/example.classpath)"
javac -d target/example-classes -cp "$cp" $(find src/example/java -name '*.java')
java -cp "target/example-classes:$cp" com.lannezo.wms.integration.messagehandler.example.InboundEventExample
