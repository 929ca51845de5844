#!/bin/sh
# Stand-in backend (stubs/backend): makes the self-signed certificate for its HTTPS port.
# Usage: stubs/backend/make-cert.sh [dir]   (default target/stub)
# Writes dir/server.p12 (key + certificate, SAN = every host name in stubs/backend/hosts) and
# dir/truststore.p12 (the certificate only, for -Djavax.net.ssl.trustStore). Password: changeit.
# Does nothing if both files exist.
set -e
dir=${1:-target/stub}
here=$(dirname "$0")
[ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt"
san=$(awk '!/^#/ && NF >= 2 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$here/hosts")ip:127.0.0.1
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stub backend" -ext "SAN=$san" \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -noprompt -rfc -alias stub -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt"
keytool -importcert -noprompt -alias stub -file "$dir/server.crt" \
    -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit
rm -f "$dir/server.crt"
