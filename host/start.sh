#!/bin/bash
# Builds everything, assembles the Eclipse 2024-12 workbench with bundle GOT and starts it in the GOT perspective on
# a copy of the sample ERP installation (host/target/erp-home; FRESH=1 makes a new copy). The install area is
# erp-home/Designer, so ProjectConstants.getBasePath() is erp-home. Runs on $DISPLAY, or under Xvfb when there is none.
# The app-market stand-in runs beside it on localhost (MarketUtil's setting dravedor.market.url points at it).
# usage: host/start.sh [more eclipse args...]   (env: SKIP_BUILD=1 reuses the last build)
set -e
H=$(cd "$(dirname "$0")" && pwd); ROOT=$(dirname "$H")
if [ -z "$DISPLAY" ]; then exec xvfb-run -a -s "-screen 0 1280x900x24" "$0" "$@"; fi
if [ "$SKIP_BUILD" != 1 ]; then
  rm -rf "$H/target/bundles"   # copy-dependencies would otherwise overwrite the wrapped jars
  (cd "$ROOT" && mvn -B -q package -DskipTests)
  "$H/wrap.sh" "$H/target/bundles" > /dev/null
fi
HOME_DIR="$H/target/erp-home"
"$H/postgres.sh" || echo "PostgreSQL not ready (host/postgres.sh needs root): the database functions will fail" >&2
if [ "$FRESH" = 1 ] || [ ! -d "$HOME_DIR" ]; then
  rm -rf "$HOME_DIR"; cp -r "$ROOT/stubs/erp-home" "$HOME_DIR"
fi
mkdir -p "$HOME_DIR/Project/Server/DravedorERP/WEB-INF/lib"
cp "$ROOT"/stubs/target/stubs-*.jar "$HOME_DIR/Project/Server/DravedorERP/WEB-INF/lib/DravedorERPFramework.jar"
I="$HOME_DIR/Designer"; B="$H/target/bundles"
"$H/gen-config.sh" "$B" "$I"
# the app-market stand-in (stubs/market) on a free local port, stopped with the workbench; it prints its base URL
rm -f "$I/market.url"
java -cp "$ROOT/001_dravedor/target/classes/lib/*" dravedor.market.MarketServer 0 "$ROOT/stubs/market" > "$I/market.url" &
MARKET=$!; trap 'kill $MARKET' EXIT
until [ -s "$I/market.url" ]; do kill -0 $MARKET; sleep 0.2; done
export NO_AT_BRIDGE=1
java -Dosgi.framework="file:$(ls "$B"/org.eclipse.osgi-*.jar)" -Ddravedor.market.url="$(head -1 "$I/market.url")" \
  -jar "$B"/org.eclipse.equinox.launcher-*.jar -install "$I" -configuration "$I/configuration" \
  -data "$I/workspace" -consoleLog -clean "$@"
