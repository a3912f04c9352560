#!/usr/bin/env bash
# Starts or stops a private Samba server on 127.0.0.1:445 (the port smbj connects to), with its
# own config, state and user under <dir>: it shares <dir>/share as "share" to <user>.
# Usage: samba.sh start <dir> <user> <password> | samba.sh stop <dir>
set -euo pipefail
dir=$(realpath -m "$2")
conf=$dir/smb.conf
if [ "$1" = stop ]; then
    kill "$(cat "$dir/pid/smbd.pid")"
    exit 0
fi
user=$3
mkdir -p "$dir"/{share,private,lock,state,cache,pid}
id "$user" >/dev/null 2>&1 || useradd --no-create-home --shell /usr/sbin/nologin "$user"
cat > "$conf" <<CONF
[global]
    interfaces = 127.0.0.1
    bind interfaces only = yes
    smb ports = 445
    disable netbios = yes
    server role = standalone server
    passdb backend = tdbsam:$dir/private/passdb.tdb
    private dir = $dir/private
    lock directory = $dir/lock
    state directory = $dir/state
    cache directory = $dir/cache
    pid directory = $dir/pid
    ncalrpc dir = $dir/ncalrpc
    log file = $dir/smbd.log
    load printers = no
[share]
    path = $dir/share
    read only = yes
    valid users = $user
    force user = root
CONF
printf '%s\n%s\n' "$4" "$4" | smbpasswd -c "$conf" -s -a "$user" >/dev/null
smbd -D -s "$conf"
until (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; do sleep 0.2; done
