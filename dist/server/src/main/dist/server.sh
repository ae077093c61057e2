#!/usr/bin/env bash
# Starts the DashBoard Server: on a desktop with its tray icon, or with --service through
# NativeServiceManager, as the Windows service start does (the Tanuki wrapper's jar runs here in
# standalone mode: the service stops on SIGTERM or Ctrl-C). Other arguments go to the Equinox
# launcher. The HTTP port is DASHBOARD_HTTP_PORT (default 8080).
set -u
home=$(cd "$(dirname "$0")" && pwd)
cd "$home"
service=false
if [ "${1:-}" = "--service" ]; then
  service=true
  shift
fi

. ./configure.sh
vmargs=(-Dorg.osgi.service.http.port="${DASHBOARD_HTTP_PORT:-8080}")
args=(-configuration workspace/configuration -data workspace/data -applicationXMI com.tallarix.dashboardserver.core/server.e4xmi "$@")

if [ "$service" = true ]; then
  servicemanager=$(ls plugins/com.tallarix.common.servicemanager-*.jar)
  exec java "${vmargs[@]}" -cp "$launcher:lib/wrapper.jar:$servicemanager" \
    com.tallarix.common.servicemanager.implementation.service.NativeServiceManager "${args[@]}"
fi

# A restart request (exit code 23) starts the server again, as the native launcher does.
while true; do
  java "${vmargs[@]}" -jar "$launcher" "${args[@]}"
  code=$?
  [ $code -eq 23 ] || exit $code
done
