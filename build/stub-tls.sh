#!/usr/bin/env bash
# Makes the certificate that the server stand-ins present for every name in build/hosts, and a
# trust store holding it, which the tests' JVM trusts (-Djavax.net.ssl.trustStore in the pom).
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out="$top/target/stub-tls"
[ -f "$out/truststore.p12" ] && [ "$out/truststore.p12" -nt "$top/build/hosts" ] && exit 0
rm -rf "$out"; mkdir -p "$out"
san=$(grep -v '^#' "$top/build/hosts" | tr ' ' '\n' | grep -v '^127' | grep . | sed 's/^/dns:/' | paste -sd, -)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
  -ext "SAN=$san" -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit -noprompt
keytool -exportcert -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/stub.crt"
keytool -importcert -alias stub -file "$out/stub.crt" -storetype PKCS12 \
  -keystore "$out/truststore.p12" -storepass changeit -noprompt
