#!/usr/bin/env bash
# Starts the Dashboard Suite client with its product tree, which shows the DashBoard Server whose
# index DASHBOARD_SERVER names (default http://localhost:8080/ServerConfig/PublishedServices).
# Other arguments go to the Equinox launcher.
set -u
home=$(cd "$(dirname "$0")" && pwd)
cd "$home"
. ./configure.sh
echo "dashboardserver.index-url=${DASHBOARD_SERVER:-http://localhost:8080/ServerConfig/PublishedServices}" >> workspace/configuration/config.ini
exec java -jar "$launcher" -configuration workspace/configuration -data workspace/data "$@"
