#!/usr/bin/env bash
# Makes the stand-ins' self-signed certificate for this run: target/stubs.p12 is both the key
# store the stand-ins serve HTTPS with and the trust store of the test JVM (see pom.xml).
set -euo pipefail
store="$1/stubs.p12"
rm -f "$store"
keytool -genkeypair -noprompt -alias stubs -keyalg RSA -keysize 2048 -validity 2 \
  -dname "CN=stubs" -ext "SAN=dns:localhost,ip:127.0.0.1,dns:family.cloudflare-dns.com,dns:downloads.example" \
  -storetype PKCS12 -keystore "$store" -storepass changeit -keypass changeit
