#!/bin/sh
# Starts the Argos micro kernel in this folder, with JMX on localhost:${ARGOS_JMX_PORT:-9999}.
cd "$(dirname "$0")" || exit 1
PORT=${ARGOS_JMX_PORT:-9999}
exec java -Djava.rmi.server.hostname=localhost \
  -Dcom.sun.management.jmxremote.host=localhost \
  -Dcom.sun.management.jmxremote.port="$PORT" \
  -Dcom.sun.management.jmxremote.rmi.port="$PORT" \
  -Dcom.sun.management.jmxremote.authenticate=false \
  -Dcom.sun.management.jmxremote.ssl=false \
  -jar argos.jar "$@"
