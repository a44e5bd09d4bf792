#!/usr/bin/env bash
# Test-only TLS material for stubs/backend, the local stand-in of the app's JSON:API backend hosts
# and of the translation, Cognito identity and Branch services it also answers:
# a self-signed certificate for them, its key, a JKS trust store (password changeit) and a hosts
# file mapping them to 127.0.0.1 (the pom's net.args hands the last two to the test JVM).
# Output is committed (valid 10 years); run this only to regenerate it. Needs openssl and keytool.
set -euo pipefail
D="${1:-$(cd "$(dirname "$0")" && pwd)}"
HOSTS="backend.example backend.service.example backend.app.example backend.schedule.example translation.googleapis.com cognito-identity.eu-central-1.amazonaws.com api2.branch.io"
mkdir -p "$D"
san=$(printf 'DNS:%s,' $HOSTS)"DNS:localhost,IP:127.0.0.1"
openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 \
  -keyout "$D/backend-key.pem" -out "$D/backend-cert.pem" -subj "/CN=backend.example" \
  -addext "subjectAltName=$san" \
  -addext "basicConstraints=critical,CA:TRUE" \
  -addext "keyUsage=critical,digitalSignature,keyEncipherment,keyCertSign" \
  -addext "extendedKeyUsage=serverAuth" 2>/dev/null
rm -f "$D/truststore.jks"
# JKS: readable without a password (a PKCS12 trust store would need trustStorePassword too)
keytool -importcert -noprompt -alias backend-local -file "$D/backend-cert.pem" \
  -keystore "$D/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
{ echo "# test-only: the app's JSON:API backend hosts on this machine (stubs/backend), for -Djdk.net.hosts.file"
  echo "127.0.0.1 localhost $HOSTS"; } > "$D/hosts"
chmod 644 "$D"/backend-key.pem "$D"/backend-cert.pem "$D"/truststore.jks "$D"/hosts
echo "wrote $D: backend-cert.pem backend-key.pem truststore.jks hosts"
