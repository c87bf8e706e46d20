#!/usr/bin/env bash
# Starts the Redis servers that the tests and the example use, all on loopback port 7379 (the
# library treats a cip as a host), and stops what it started:
#   127.0.0.1  primary: cluster-info module, ACL users; watched by redis-sentinel on 127.0.0.1:7389
#              (master name "mymaster")
#   127.0.0.2  second shard: cluster-info module, ACL users
#   127.0.0.3  TLS shard: TLS on port 7380 (certificate made here at start), plain 7379 as well
#   127.0.0.4  replica of 127.0.0.1 (replicaof): cluster-info module, ACL users
# ACL users (test data, made up): zcp-rw / rw-test-pass may do everything, zcp-ro / ro-test-pass
# may read but not write. The default user needs no password.
# Usage: redis-servers.sh start | stop | COMMAND...   (a command runs between start and stop)
set -u
root="$(cd "$(dirname "$0")/.." && pwd)"
run="$root/.redis-test"
port=7379

start() {
  stop 2>/dev/null
  mkdir -p "$run"
  gcc -shared -fPIC -o "$run/clusterinfo.so" "$root/stubs/clusterinfo-module/clusterinfo.c" || return 1
  openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj "/CN=127.0.0.3" -addext "subjectAltName=IP:127.0.0.3" \
    -keyout "$run/tls.key" -out "$run/tls.crt" 2>/dev/null || return 1
  rm -f "$run/truststore.p12"
  keytool -importcert -noprompt -alias redis-test -file "$run/tls.crt" -keystore "$run/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1 || return 1
  for host in 127.0.0.1 127.0.0.2 127.0.0.3 127.0.0.4; do
    cat > "$run/$host.conf" <<CONF
bind $host
port $port
daemonize yes
pidfile $run/$host.pid
logfile $run/$host.log
dir $run
dbfilename $host.rdb
save ""
appendonly no
repl-diskless-sync-delay 0
loadmodule $run/clusterinfo.so
user default on nopass ~* &* +@all
user zcp-rw on >rw-test-pass ~* &* +@all
user zcp-ro on >ro-test-pass ~* &* +@all -@write
CONF
  done
  cat >> "$run/127.0.0.3.conf" <<CONF
tls-port 7380
tls-cert-file $run/tls.crt
tls-key-file $run/tls.key
tls-ca-cert-file $run/tls.crt
tls-auth-clients no
CONF
  printf "replicaof 127.0.0.1 $port\nreplica-announce-ip 127.0.0.4\n" >> "$run/127.0.0.4.conf"
  cat > "$run/sentinel.conf" <<CONF
bind 127.0.0.1
port 7389
daemonize yes
pidfile $run/sentinel.pid
logfile $run/sentinel.log
dir $run
sentinel monitor mymaster 127.0.0.1 $port 1
CONF
  for host in 127.0.0.1 127.0.0.2 127.0.0.3 127.0.0.4; do
    redis-server "$run/$host.conf" || return 1
  done
  redis-sentinel "$run/sentinel.conf" || return 1
  for target in "127.0.0.1 $port" "127.0.0.2 $port" "127.0.0.3 $port" "127.0.0.4 $port" "127.0.0.1 7389"; do
    set -- $target
    for _ in $(seq 50); do
      [ "$(redis-cli -h "$1" -p "$2" ping 2>/dev/null)" = PONG ] && break
      sleep 0.1
    done
    [ "$(redis-cli -h "$1" -p "$2" ping 2>/dev/null)" = PONG ] || { echo "redis on $1:$2 did not start" >&2; return 1; }
  done
}

stop() {
  for pidfile in "$run"/*.pid; do
    [ -f "$pidfile" ] || continue
    pid="$(cat "$pidfile")"
    kill "$pid" 2>/dev/null
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    rm -f "$pidfile"
  done
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  "") echo "usage: $0 start | stop | COMMAND..." >&2; exit 2 ;;
  *) start || { stop; exit 1; }; "$@"; rc=$?; stop; exit $rc ;;
esac
