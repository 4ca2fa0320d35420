#!/usr/bin/env python3
"""Asserts what the server stand-in recorded for the test run of stubs/testrun (see run.sh):

    python3 stubs/testrun/check.py <records-folder>

Every assertion reads only what the agent sent: step results, validation and action results (one
content validation passes, one fails with its screenshots, one reads what a custom function typed),
attribute statuses, the debug runs, and the logs, screenshots, screen recording and downloaded file
uploaded with saveLogs. Exits 1 with the failed checks listed.
"""
import gzip
import json
import os
import re
import struct
import sys

folder = sys.argv[1]
records = sorted(os.listdir(folder))
failures = []


def read(name):
    with open(os.path.join(folder, name), 'rb') as f:
        return f.read()


def bodies(path_part):
    return [read(n) for n in records if path_part in n]


def png_size(name):
    """Width and height of an uploaded (gzipped) PNG, from its IHDR chunk; None when not uploaded."""
    for body in bodies('saveLogs'):
        part = re.search(rb'filename="' + re.escape(name.encode()) + rb'[^"]*"\r\nContent-Type: [^\r]*\r\n'
                         rb'Content-Length: (\d+)\r\n\r\n', body)
        if part:
            png = gzip.decompress(body[part.end():part.end() + int(part.group(1))])
            return struct.unpack('>II', png[16:24])
    return None


def check(condition, message):
    print(('ok    ' if condition else 'FAIL  ') + message)
    if not condition:
        failures.append(message)


steps = {}
for body in bodies('saveTestStepResult_'):
    result = json.loads(body)
    if result.get('status') != 'RUNNING':
        steps[result['testRunStepId']] = result
validations = {}
for body in bodies('saveTestStepResultValidation'):
    for result in (lambda j: j if isinstance(j, list) else [j])(json.loads(body)):
        validations[result['transactionValidationId']] = result
attributes = {}
for name in records:
    if 'attributeStatus' in name:
        for status in json.loads(read(name)):
            attributes[(name.split('_')[-1][:-4], status['attributeId'])] = status['attributeExecutionStatus']
uploaded = [f.decode() for body in bodies('saveLogs') for f in re.findall(rb'filename="([^"]+)"', body)]

# Step results: the failing content validation fails step 801, the others pass.
for step, status in {801: 'FAIL', 802: 'PASS', 803: 'PASS', 811: 'PASS'}.items():
    check(steps.get(step, {}).get('status') == status, 'step %d is %s' % (step, status))
check(str(steps.get(801, {}).get('screenshotFile', '')).endswith('Step-801.png'), 'failed step 801 has its screenshot')
check(not steps.get(802, {}).get('screenshotFile') and not steps.get(803, {}).get('screenshotFile'),
      'passed steps carry no screenshot of an earlier step')
check('Result names the wrong customer' in str(steps.get(801, {}).get('failureReason')),
      'failed step 801 names the failed validation')

# Validations on the page, the agent-side actions and the context switches.
expected = {9001: 'PASS', 9002: 'PASS', 9003: 'PASS', 9004: 'PASS', 9005: 'PASS', 9006: 'FAIL', 9007: 'PASS'}
expected.update({v: 'PASS' for v in range(9201, 9207)})
expected.update({v: 'PASS' for v in range(9401, 9408)})
for validation, status in expected.items():
    check(validations.get(validation, {}).get('status') == status, 'validation/action %d is %s' % (validation, status))
check(validations.get(9001, {}).get('actualValue') == 'Order placed for Jane Doe (Canada), terms accepted',
      'content read back from the page after text, option, check box and click')
check(validations.get(9007, {}).get('actualValue') == 'PKG for Jane Doe',
      'custom function: its parameter carries the value of the bound field on the page')
check(9207 not in validations, 'a check after an empty value is skipped and the step goes on')
data = lambda v: validations.get(v, {}).get('actionData') or {}
check(re.fullmatch(r'\d{4}-\d{2}-\d{2}', str(data(9202).get('OrderDate'))) is not None, 'set parameter: date function')
check(data(9202).get('Greeting') == 'HELLO JANE', 'set parameter: string function')
check(bool(data(9202).get('PostalCode')), 'set parameter: generate function')
check(data(9202).get('OrderNo') == '1', 'set parameter: reference data answered by the server')
check(data(9203).get('ProgramOutput') == 'order 1\n', 'run a program: its output')
check(data(9205).get('ImportedOrderNo') == data(9204).get('OrderNo') == '1', 'export then import parameters via CSV')
check(len(bodies('triggerTestRun_follow-up-run-token')) == 1, 'HTTP trigger test run reached the server')

# Attribute statuses of the data entry.
for step, attribute in [('801', 1001), ('801', 1002), ('801', 1003), ('801', 1004), ('803', 1006), ('803', 1008),
                        ('803', 1009), ('811', 1001)]:
    check(attributes.get((step, attribute)) == 'PASS', 'attribute %d of step %s is PASS' % (attribute, step))

# Screenshots, logs and files uploaded.
check(any(f.startswith('Validation-9106-Page.png') for f in uploaded), 'page screenshot of the failed validation uploaded')
page, element = png_size('Validation-9106-Page.png'), png_size('Validation-9106-Element.png')
check(page is not None and element is not None and page[0] * page[1] > element[0] * element[1],
      'page screenshot of the failed validation shows the page, its element screenshot the element')
check(any('Screenshot-Validation-9106-Screen' in f for f in uploaded), 'screen screenshot of the failed validation uploaded')
check(any(f.startswith('Step-801.png') for f in uploaded), 'screenshot of the failed step uploaded')
check(any('Video-Step-801' in f for f in uploaded), 'screen recording of the failed step uploaded')
for log in ('701_agent.log', '702_agent.log'):
    check(any(f.startswith(log) for f in uploaded), log + ' uploaded')
check(any(re.match(r'701_web_.*\.log', f) for f in uploaded), 'framework log of run 701 uploaded')
check(any('report.csv' in f for f in uploaded), 'monitored download uploaded')
check(len(bodies('tre_files_7_remoteFile')) >= 1, 'remote file 7 fetched for the upload')

# Debug mode: run 703 fails and its framework waits on debug, then takes debug run 704 (README.txt
# tells of the log files it kept) and ends after it passed.
check(steps.get(821, {}).get('status') == 'FAIL' and not bodies('abortAgent'), 'framework waits after debug run 703')
check(steps.get(831, {}).get('status') == 'PASS', 'step 831 of debug run 704 is PASS')
check(any(f.startswith('README.txt') for body in bodies('saveLogs') if b'704_agent.log' in body
          for f in re.findall(r'filename="([^"]+)"', body.decode('latin-1'))), 'debug run 704 ran in the waiting framework')

# Run ends, abort of run 702 and the update check.
check(len(bodies('agentCompleted')) == 4, 'agentCompleted for every run')
check(len(bodies('update_agent')) >= 2, 'update check at start and on UpgradeVersion')

if failures:
    print('%d check(s) failed' % len(failures))
    sys.exit(1)
print('All checks passed')
