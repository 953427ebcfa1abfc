#!/bin/bash
# PostgreSQL for the sample installation (its WEB-INF/config/dataArea/dataArea.dev.xml): installs Debian's
# postgresql when missing, starts its cluster when it is down, and creates the role got (password got) and the
# database got when missing. Needs root; .ci/run and start.sh call it.
set -e
if ! command -v pg_lsclusters > /dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql > /dev/null
fi
if [ -z "$(pg_lsclusters -h)" ]; then
  pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main > /dev/null
fi
read -r version cluster port status _ < <(pg_lsclusters -h | head -1)
[ "$status" = online ] || pg_ctlcluster "$version" "$cluster" start
sql() { runuser -u postgres -- psql -p "$port" -qtAX -d postgres -c "$1"; }
[ "$(sql "select 1 from pg_roles where rolname = 'got'")" = 1 ] || sql "create role got login password 'got'"
[ "$(sql "select 1 from pg_database where datname = 'got'")" = 1 ] || sql "create database got owner got"
