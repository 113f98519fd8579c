#!/usr/bin/env bash
# Stand-in: makes the certificate of the stand-in server (WetterStub.java) for the app's
# host names, and a trust store with it for the JVM that runs the app. Usage: keys.sh DIR
set -euo pipefail
dir=$1
[ -f "$dir/server.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass wetter-stub \
  -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=weather-origin.example \
  -ext SAN=dns:weather-origin.example,dns:weather.example
keytool -exportcert -keystore "$dir/server.p12" -storepass wetter-stub -alias stub -file "$dir/stub.cer"
keytool -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass wetter-stub \
  -alias stub -file "$dir/stub.cer"
