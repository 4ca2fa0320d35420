#!/usr/bin/env bash
# Runs the stand-in test run of stubs/testrun end to end: the application stand-in (AutServer.java)
# serves the order form on 127.0.0.1:18091, the server stand-in (stubs/StubServer.java) hands out
# the commands of stubs/testrun/commands (with the custom function) on 127.0.0.1:18080, and the
# agent (with --dev, under Xvfb when there is no display) runs them in a scratch folder, launching
# the Selenium framework.
# It stops everything once the server stand-in has received the logs of the last run.
#
#   stubs/testrun/run.sh [--check] [scratch-folder]
#
# Needs the built programs (mvn -B package), java, chromium, chromium-driver and xvfb. What the
# stand-in recorded is in <scratch-folder>/records; --check then asserts it (check.py).
set -euo pipefail
cd "$(dirname "$0")/../.."
check=false
if [ "${1:-}" = "--check" ]; then check=true; shift; fi
work=$(realpath -m "${1:-$(mktemp -d /tmp/tac-testrun.XXXXXX)}")
rm -rf "$work/agent" "$work/records" "$work/commands" "$work/custom"
mkdir -p "$work/agent/web" "$work/records"
cp tac-agent/target/tac-agent-1.0.0.jar "$work/agent/"
cp tac-selenium/target/tac-selenium.jar "$work/agent/web/"
cat > "$work/agent/agent.properties" <<PROPS
agent.serverUrl=http://127.0.0.1:18080/
agent.agentId=5f0c2a8e-3b7d-4c1e-9a6f-2d8b4e7c1a90
agent.tenantId=demo
server.port=18189
agentUrlForFrameworks=http://127.0.0.1:18190/agent/v1
fw.web.wdm.disable=true
fw.web.chrome.driver-path=/usr/bin/chromedriver
PROPS

# The project's custom function (stubs/testrun/custom), compiled against the framework's libraries
# and handed out by the server stand-in with the run's files as project 11's custom files.
cp -r stubs/testrun/commands "$work/commands"
mkdir -p "$work/custom/lib"
(cd "$work/custom/lib" && jar xf "$OLDPWD/tac-selenium/target/tac-selenium.jar" BOOT-INF/lib)
javac -d "$work/custom/files" -cp "$work/custom/lib/BOOT-INF/lib/*" stubs/testrun/custom/demo/OrderReference.java
cp stubs/testrun/custom/custom_function_list.json "$work/custom/files/"
(cd "$work/custom/files" && jar cfM ../custom.zip .)
python3 - "$work" <<'PY'
import base64, json, sys
files = sys.argv[1] + '/commands/files/customFiles.json'
with open(files) as f:
    run_files = json.load(f)
with open(sys.argv[1] + '/custom/custom.zip', 'rb') as f:
    run_files['customFiles'] = [{'projectId': 11, 'customFile': {'name': 'custom', 'file': base64.b64encode(f.read()).decode()}}]
with open(files, 'w') as f:
    json.dump(run_files, f)
PY

pids=()
stop() { for p in "${pids[@]}"; do kill -- "-$p" 2>/dev/null || true; done; }
trap stop EXIT
setsid java stubs/testrun/AutServer.java 18091 stubs/testrun/aut > "$work/aut.log" 2>&1 & pids+=($!)
setsid java stubs/StubServer.java 18080 "$work/commands" "$work/records" > "$work/server.log" 2>&1 & pids+=($!)
sleep 5
for p in "${pids[@]}"; do kill -0 "$p" 2>/dev/null || { echo "A stand-in did not start (see $work)"; exit 1; }; done
xvfb=(); [ -n "${DISPLAY:-}" ] || xvfb=(xvfb-run -a)
(cd "$work/agent" && exec setsid "${xvfb[@]}" java -jar tac-agent-1.0.0.jar --dev > "$work/agent.log" 2>&1) & pids+=($!)
echo "Scratch folder: $work"

# The last run (704) is over when its logs have reached the server stand-in.
for _ in $(seq 1 120); do
  if grep -lsq "704_agent.log" "$work"/records/*saveLogs*; then break; fi
  sleep 5
done
sleep 5
stop; trap - EXIT
grep -lsq "704_agent.log" "$work"/records/*saveLogs* || { echo "The test run did not complete (see $work)"; exit 1; }
echo "Test run completed; the server stand-in's records are in $work/records"
if $check; then python3 stubs/testrun/check.py "$work/records"; fi
