#!/bin/bash
# Writes INSTALL_DIR/configuration/config.ini listing every bundle of BUNDLE_DIR, and INSTALL_DIR/plugin_customization.ini
# (the GOT perspective opens by default; the g3.market preference holds the app-market stand-in's sample account).
# usage: gen-config.sh BUNDLE_DIR INSTALL_DIR
set -e
B=$(cd "$1" && pwd); R=$(mkdir -p "$2/configuration" && cd "$2" && pwd)
list=
for f in "$B"/*.jar; do
  bsn=$(unzip -p "$f" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
  case "$bsn" in
    ''|org.eclipse.osgi|org.eclipse.equinox.launcher) continue;; # not a bundle / framework / launcher
    org.eclipse.equinox.common|org.apache.felix.scr|org.eclipse.equinox.event) s='@2:start';;
    org.eclipse.core.runtime) s='@start';;
    *) s=;;                                                     # resolved; lazy bundles start on first class load
  esac
  list="$list${list:+,\\
 }reference:file:$f$s"
done
cat > "$R/configuration/config.ini" <<INI
osgi.bundles=$list
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.pluginCustomization=$R/plugin_customization.ini
INI
cat > "$R/plugin_customization.ini" <<INI
org.eclipse.ui/defaultPerspectiveId=got.actions.GOTPerspectives
org.eclipse.ui/SHOW_PROGRESS_ON_STARTUP=false
org.eclipse.jdt.ui/g3.market={"username":"demo","password":"demo123","experienceCode":""}
INI
