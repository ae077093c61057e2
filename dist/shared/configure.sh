# Sourced by server.sh and client.sh: writes workspace/configuration/config.ini, which is
# configuration/config.ini with osgi.bundles listing every jar in plugins/, and sets launcher to
# the Equinox launcher's jar.
mkdir -p workspace/configuration
bundles=""
for jar in plugins/*.jar; do
  name=${jar#plugins/}
  case "$name" in
    org.eclipse.osgi_*|org.eclipse.equinox.launcher_*) continue ;;
    org.eclipse.equinox.common-*|org.apache.felix.scr-*) name="$name@2:start" ;;
    org.eclipse.core.runtime-*|org.eclipse.equinox.event-*) name="$name@start" ;;
  esac
  bundles="$bundles${bundles:+,}reference:file:$name"
done
{ cat configuration/config.ini; echo "osgi.bundles=$bundles"; } > workspace/configuration/config.ini
launcher=$(ls plugins/org.eclipse.equinox.launcher_*.jar)
