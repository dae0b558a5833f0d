#!/usr/bin/env bash
# Creates the repository database (default name: gallarel) anew and loads the schema and the seed data.
set -euo pipefail
db=${1:-gallarel}
here=$(cd "$(dirname "$0")" && pwd)
export PGOPTIONS="--client-min-messages=warning"
psql="psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U postgres"
$psql -d postgres -c "DROP DATABASE IF EXISTS $db" -c "CREATE DATABASE $db"
$psql -d "$db" -f "$here/schema.sql" -f "$here/seed.sql"
