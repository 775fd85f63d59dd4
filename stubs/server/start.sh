#!/bin/sh
# Starts the stand-in for the app's web API (server.py) on 127.0.0.1:443, first making in
# $STUB_DIR (default target/stub-server) a certificate for the app's hosts, a truststore
# (truststore.jks, password changeit) and a hosts file for -Djdk.net.hosts.file.
# "start.sh stop" stops it. A server on that port that this checkout did not start is an error.
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
DIR="${STUB_DIR:-$HERE/../../target/stub-server}"
mkdir -p "$DIR"
DIR="$(cd "$DIR" && pwd)"
NAMES="api.parentportal.example app.daycare-service.example app.kids-center.example app.kindercloud.example
app.nursery-portal.example app.parentportal.example app.portal.example app.registry.example images.example
login.service.example portal.example service.example"

answering() {
    python3 -c "import socket; socket.create_connection(('127.0.0.1', 443), 1).close()" 2>/dev/null
}

if [ "$1" = stop ]; then
    if [ -f "$DIR/server.pid" ]; then
        kill "$(cat "$DIR/server.pid")" 2>/dev/null || true
        rm -f "$DIR/server.pid"
        i=0
        while answering && [ $i -lt 50 ]; do
            i=$((i + 1))
            sleep 0.1
        done
    fi
    exit 0
fi
if answering; then
    if [ -f "$DIR/server.pid" ] && kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null; then
        exit 0
    fi
    echo "127.0.0.1:443 is answered by a server that this checkout did not start ($DIR/server.pid); stop it first" >&2
    exit 1
fi

if [ ! -f "$DIR/cert.pem" ] || [ ! -f "$DIR/key.pem" ]; then
    SAN="$(for n in $NAMES; do printf 'DNS:%s,' "$n"; done)"
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=daycare api stand-in" \
        -addext "subjectAltName=${SAN%,}" -keyout "$DIR/key.pem" -out "$DIR/cert.pem" 2>/dev/null
    rm -f "$DIR/truststore.jks"
fi
if [ ! -f "$DIR/truststore.jks" ]; then
    keytool -importcert -noprompt -alias stub-server -file "$DIR/cert.pem" -keystore "$DIR/truststore.jks" \
        -storetype JKS -storepass changeit >/dev/null 2>&1
fi
: > "$DIR/hosts"
for n in localhost $NAMES; do
    echo "127.0.0.1 $n" >> "$DIR/hosts"
done

STUB_DIR="$DIR" setsid nohup python3 "$HERE/server.py" > "$DIR/server.log" 2>&1 < /dev/null &
echo $! > "$DIR/server.pid"
i=0
while ! answering; do
    i=$((i + 1))
    if [ $i -gt 50 ] || ! kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null; then
        echo "stub server did not start, see $DIR/server.log" >&2
        cat "$DIR/server.log" >&2
        exit 1
    fi
    sleep 0.2
done
