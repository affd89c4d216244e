#!/bin/bash
# Starts the web-service stand-in (stubs/webservice.py) on this machine, ports 80 and 443, runs the
# command it is given, then stops the stand-in. The TLS certificate for the service's names and the
# trust store that the tests' JVM reads (see pom.xml) are made here, in target/stub.
set -e
cd "$(dirname "$0")/.."
dir=target/stub
mkdir -p "$dir"
if [ ! -f "$dir/trust.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=dubstepr.example \
        -addext "subjectAltName=DNS:mixes.example,DNS:dubstepr.example,DNS:media.example" \
        -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
    keytool -importcert -noprompt -alias stub -file "$dir/cert.pem" -keystore "$dir/trust.p12" \
        -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
python3 stubs/webservice.py "$dir/cert.pem" "$dir/key.pem" 2>"$dir/webservice.log" &
pid=$!
trap 'kill $pid' EXIT
for i in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break
    sleep 0.1
done
"$@"
