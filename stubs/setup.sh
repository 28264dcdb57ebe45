#!/bin/bash
# Sets this machine up for the stand-ins in stubs/ (as root): the two directory host names the
# code names point at this machine, and one generated self-signed key pair (not committed) serves
# the directory stand-in and the policy server stand-in; the JVMs trust it through
# -Djavax.net.ssl.trustStore=/etc/grid-security/mgrid-stubs-trust.jks.
set -e
grep -qw "ldap.directory.example" /etc/hosts ||
    echo "127.0.0.1 ldap.example ldap.directory.example" >> /etc/hosts
dir=/etc/grid-security
mkdir -p $dir
if [ ! -f $dir/mgrid-stubs-trust.jks ]; then
    rm -f $dir/mgrid-stubs.p12
    keytool -genkeypair -alias mgrid-stubs -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=localhost -ext SAN=dns:localhost,dns:ldap.example,dns:ldap.directory.example \
        -keystore $dir/mgrid-stubs.p12 -storetype PKCS12 -storepass changeit
    keytool -exportcert -rfc -alias mgrid-stubs -keystore $dir/mgrid-stubs.p12 \
        -storepass changeit -file $dir/mgrid-stubs.pem
    keytool -importcert -noprompt -alias mgrid-stubs -file $dir/mgrid-stubs.pem \
        -keystore $dir/mgrid-stubs-trust.jks -storetype JKS -storepass changeit
fi
