#!/usr/bin/env bash
# Start command: the app on a phone under Robolectric (PhoneHost) and the site stand-in
# (SiteServer.java) on a laptop, joined by a Wi-Fi of their own: two network namespaces, "phone"
# (10.77.0.2/24) and "laptop" (10.77.0.1/24), on a veth pair, so the app's Wi-Fi search sees only
# them and nothing leaves the machine. Standard input goes to the phone (tap X Y, swipe X1 Y1 X2 Y2,
# type TEXT, erase, back, wait MS, shot FILE, quit). Runs as root; at exit it stops the server
# and removes the namespaces.
#   bash stubs/phone.sh            (PORT=8010 and THAI=missing may be set)
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8010}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/phone.cp -Dmdep.includeScope=test </dev/null >&2
CP="target/test-classes:target/classes:$(cat target/phone.cp)"

cleanup() {
  [ -n "${SITE:-}" ] && kill "$SITE" 2>/dev/null || true
  ip netns del phone 2>/dev/null || true
  ip netns del laptop 2>/dev/null || true
}
cleanup
trap cleanup EXIT
ip netns add phone
ip netns add laptop
ip link add veth-phone type veth peer name veth-laptop
ip link set veth-phone netns phone
ip link set veth-laptop netns laptop
ip -n phone addr add 10.77.0.2/24 dev veth-phone
ip -n laptop addr add 10.77.0.1/24 dev veth-laptop
for ns in phone laptop; do ip -n $ns link set lo up; ip -n $ns link set veth-$ns up; done

ip netns exec laptop java stubs/SiteServer.java "$PORT" stubs/site-data.txt </dev/null >&2 &
SITE=$!
for _ in $(seq 100); do
  ip netns exec phone bash -c "echo > /dev/tcp/10.77.0.1/$PORT" 2>/dev/null && break
  sleep 0.2
done
ip netns exec phone java -Dbase="http://10.77.0.1:$PORT" -Dthai="${THAI:-}" \
  -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "$CP" org.junit.runner.JUnitCore com.dorbeto.app.PhoneHost
