#!/usr/bin/env bash
# Sets up the hosts that the tests and a local try need, on this machine, and is safe to run twice:
# - Debian's cups and cups-bsd (the system spooler) and libreoffice-writer-nogui (soffice for
#   DOCX conversion), installed when missing;
# - cupsd, started when not running;
# - the stand-in printer (stubs/StandInPrinter.java) on 127.0.0.1:$STANDIN_PRINTER_PORT, writing
#   each job into $STANDIN_PRINTER_DIR;
# - the CUPS queue $STANDIN_PRINTER_QUEUE whose device is that stand-in printer.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT="${STANDIN_PRINTER_PORT:-9101}"
DIR="${STANDIN_PRINTER_DIR:-/tmp/standin-printer}"
QUEUE="${STANDIN_PRINTER_QUEUE:-standin}"

missing=()
command -v cupsd >/dev/null || missing+=(cups)
command -v lpr >/dev/null || missing+=(cups-bsd)
command -v soffice >/dev/null || missing+=(libreoffice-writer-nogui)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi

pgrep -x cupsd >/dev/null || cupsd
for _ in $(seq 1 30); do [ "$(lpstat -r 2>/dev/null)" = "scheduler is running" ] && break; sleep 1; done

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }
if ! port_open; then
  mkdir -p "$DIR"
  nohup java stubs/StandInPrinter.java "$PORT" "$DIR" >>"$DIR.log" 2>&1 &
  for _ in $(seq 1 60); do port_open && break; sleep 1; done
  port_open || { echo "stand-in printer did not start, see $DIR.log" >&2; exit 1; }
fi

lpadmin -p "$QUEUE" -E -v "socket://127.0.0.1:$PORT" -m raw
echo "setup: CUPS queue $QUEUE -> stand-in printer 127.0.0.1:$PORT (jobs in $DIR)"
