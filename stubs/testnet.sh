#!/bin/sh
# Stand-in test network for the device browser: the network namespace hmi-devices holds the
# stand-in devices (hmi.stubs.device.DeviceStandIn, list: stubs/devices.txt); the veth pair's outer
# end hmi0 (198.18.0.1/24) stays on this machine, the inner end holds the devices' addresses.
# Usage (as root, from the project folder, after mvn compile): stubs/testnet.sh up|down
set -e
NS=hmi-devices
DIR=$(cd "$(dirname "$0")/.." && pwd)
case "$1" in
up)
    "$0" down
    ip route del blackhole 198.18.0.0/24 2>/dev/null || true
    ip netns add $NS
    ip link add hmi0 type veth peer name hmi1 netns $NS
    ip addr add 198.18.0.1/24 brd + dev hmi0
    ip link set hmi0 up
    ip -n $NS link set lo up
    ip -n $NS link set hmi1 up
    for a in $(grep -v '^#' "$DIR/stubs/devices.txt" | cut -d';' -f3 | sort -u | grep -v '^0\.0\.0\.0$'); do
        ip -n $NS addr add "$a/24" brd + dev hmi1
    done
    # the devices' self-signed key for HTTPS
    [ -f "$DIR/target/stand-in.p12" ] || keytool -genkeypair -alias device -keyalg RSA -dname CN=device -validity 3650 \
        -keystore "$DIR/target/stand-in.p12" -storepass stand-in > /dev/null 2>&1
    ip netns exec $NS java -Djavax.net.ssl.keyStore="$DIR/target/stand-in.p12" -Djavax.net.ssl.keyStorePassword=stand-in \
        -cp "$DIR/target/classes" hmi.stubs.device.DeviceStandIn "$DIR/stubs/devices.txt" \
        > "$DIR/target/stand-in.log" 2>&1 &
    echo $! > "$DIR/target/stand-in.pid"
    sleep 2
    ;;
down)
    [ -f "$DIR/target/stand-in.pid" ] && kill "$(cat "$DIR/target/stand-in.pid")" 2>/dev/null || true
    rm -f "$DIR/target/stand-in.pid"
    ip link del hmi0 2>/dev/null || true
    ip netns del $NS 2>/dev/null || true
    # while the test network is down, nothing for its addresses leaves this machine
    ip route replace blackhole 198.18.0.0/24
    ;;
*)
    echo "usage: $0 up|down" >&2
    exit 2
    ;;
esac
