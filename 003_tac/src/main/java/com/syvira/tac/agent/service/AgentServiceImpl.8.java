package com.syvira.tac.agent.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.agent.AgentApplication;
import com.syvira.tac.agent.util.BuildVersion;
import com.syvira.tac.agent.util.LoadConfigFile;
import com.syvira.tac.agent.util.RestUtil;
import com.syvira.tac.agent.util.TestRunExecutionData;
import com.syvira.tac.common.dto.AgentCommand;
import com.syvira.tac.common.dto.AgentContext;
import com.syvira.tac.common.dto.AgentDTO;
import com.syvira.tac.common.dto.AgentStartedResponseDTO;
import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.AttributeFieldLocator;
import com.syvira.tac.common.dto.AttributeFieldLocatorParameter;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.EncryptUtil;
import com.syvira.tac.common.util.ExpressionUtil;
import com.syvira.tac.common.util.FileUnzipUtil;
import com.syvira.tac.common.util.FileUtil;
import com.syvira.tac.common.util.JsonUtil;
import com.syvira.tac.common.util.VariableUtils;

import io.github.g00fy2.versioncompare.Version;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.jexl3.JexlEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
@Service
public class AgentServiceImpl implements AgentService {
    private static final Logger log = LoggerFactory.getLogger(AgentServiceImpl.class);

    @Autowired
    RestUtil restUtil;

    private void updatePortProperties(Map<String, String> localProperties, Map<String, String> updatedConfig) {
        if (updatedConfig != null && updatedConfig.containsKey("server.port")) {
            String newPort = updatedConfig.get("server.port");
            if (newPort != null && localProperties != null && localProperties.containsKey("server.port")) {
                String oldPort = localProperties.get("server.port");
                if (oldPort == null || oldPort.equalsIgnoreCase(newPort.trim())) {
                    return;
                }
                updateAgentUrlPorts(oldPort, newPort, updatedConfig);
            }
        }
    }

    private void updateAgentUrlPorts(String oldPort, String port, Map<String, String> updatedConfig) {
        if (updatedConfig != null) {
            try {
                int oldPortInt = Integer.parseInt(oldPort);
                int newPortInt = Integer.parseInt(port);
                // agentUrlForFrameworks uses the port right after the server port
                int oldFrameworksPort = oldPortInt + 1;
                replaceUrlPort(oldPort, newPortInt, "agent.agentUrl", updatedConfig);
                int newFrameworksPort = newPortInt + 1;
                replaceUrlPort(String.valueOf(oldFrameworksPort), newFrameworksPort, "agentUrlForFrameworks", updatedConfig);
            } catch (Exception e) {
                log.error("Error while parsing new port : {} ", port, e);
            }
        }
    }

    private void replaceUrlPort(String oldPort, int newPort, String key, Map<String, String> updatedConfig) {
        if (updatedConfig.containsKey(key)) {
            String oldValue = updatedConfig.get(key);
            if (oldValue != null) {
                oldValue = oldValue.replace(":".concat(oldPort), ":".concat(String.valueOf(newPort)));
                updatedConfig.put(key, oldValue);
            }
        }
    }

    private void removeFrameworkProperties(Map<String, String> updatedConfig, String frameworkDisplayName) {
        Set<String> keys = new HashSet<>();
        String frameworkPrefix = "fw".concat(".").concat(getFrameworkKey(frameworkDisplayName));
        for (Map.Entry entry : updatedConfig.entrySet()) {
            if (entry.getKey() != null && ((String) entry.getKey()).startsWith(frameworkPrefix))
                keys.add((String) entry.getKey());
        }
        for (String key : keys)
            updatedConfig.remove(key);
    }

    private Map<String, String> getVersionProperties(Map<String, String> updatedConfig) {
        String frameworkCurrentVersionProperty = "$version$";
        return updatedConfig.entrySet().stream().filter(e -> (e.getKey()).matches(".*\\." + frameworkCurrentVersionProperty.replace("$", "\\$"))).collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()));
    }

    private void applyChangedVersions(Map<String, String> changedFrameworks) throws Exception {
        if (changedFrameworks != null) {
            for (Map.Entry<String, String> entry : changedFrameworks.entrySet()) {
                String framework = entry.getKey();
                String version = entry.getValue();
                if ("N/A".equals(version)) {
                    backupAndDeleteFramework(framework, version);
                } else {
                    installFramework(framework, version);
                }
            }
            saveFrameworkVersions(changedFrameworks);
        }
    }

    private void installFramework(String frameworkJobDisplayName, String version) throws Exception {
        if (version == null || "N/A".equals(version))
            return;
        downloadFrameworkBinaries(frameworkJobDisplayName, version);
    }

    private String getFrameworkKey(String frameworkDetail) {
        if (frameworkDetail.matches("fw\\..*")) {
            frameworkDetail = frameworkDetail.substring("fw".length() + 1);
        }
        return frameworkDetail.substring(0, frameworkDetail.indexOf("."));
    }

    private void putFrameworkVersion(Map<String, String> updatedConfig, String frameworkProperty, String frameworkVersion) {
        String frameworkKey = getFrameworkKey(frameworkProperty);
        updatedConfig.put(frameworkKey, frameworkVersion);
    }

    @Override
    public void sendAgentPropertiesToServer(AgentCommand agentCommand) {
        LoadConfigFile instance = LoadConfigFile.getInstance();
        Map<Object, Object> propertiesMap = instance.getPropertiesAsMap();
        addMissingSslKeys(propertiesMap);
        log.info("Sending Agent properties to server: {}", propertiesMap != null ? propertiesMap.keySet() : null);
        restUtil.postData("getAgentProperties/" + LoadConfigFile.getAgentId() + "/" + agentCommand.getCorrelationId(), propertiesMap, String.class);
        log.info("Agent properties sent to server.");

    }

    private void addMissingSslKeys(Map<Object, Object> propertiesMap) {
        if (propertiesMap != null) {
            List<String> keys = Arrays.asList("server.ssl.enabled", "server.ssl.key-alias", "server.ssl.key-store-type",
                    "server.ssl.key-password", "server.ssl.key-store"
            );
            List<String> missingKeys = new ArrayList<>();
            for (String key : keys) {
                if (!propertiesMap.keySet().contains(key.trim().toLowerCase())) {
                    missingKeys.add(key);
                }
            }
            for (String key : missingKeys) {
                propertiesMap.put(key, null);
            }
        }
    }

    private void backupAndDeleteFramework(String frameworkName, String version) throws Exception {
        File installedFrameworkDir = new File(getFrameworkDir(frameworkName, version));
        if (installedFrameworkDir.exists()) {
            FileUtil.backup(installedFrameworkDir);
            FileUtil.deleteDirectory(installedFrameworkDir, null);
        }
    }

    private void downloadFrameworkBinaries(String frameworkName, String version) throws Exception {
        try {
            Map<String, String> variables = new HashMap<>();
            variables.put("framework", frameworkName);
            variables.put("version", version);
            String frameworkUrl = "getFrameworkBinaries/" + LoadConfigFile.getAgentId();
            String frameworkDir = getFrameworkDir(frameworkName, version);
            String tempBaseDir = getTempDir(frameworkName, version);
            Path zipFile = Paths.get(tempBaseDir + "/" + frameworkName + ".zip");
            File file = zipFile.toFile();
            if (file.exists()) {
                file.delete();
            }
            File frameworkFile = restUtil.download(frameworkUrl, HttpMethod.POST, zipFile, null, variables);
            if (frameworkFile != null && frameworkFile.exists()) {
                Map<String, Object> options = new HashMap<>();
                options.put("framework", frameworkName);
                options.put("newVersion", version);
                options.put("DO-NOT-DELETE", new String[]{"drivers"});
                try (InputStream frameworkDirInputStream = new FileInputStream(frameworkFile)) {
                    FileUnzipUtil.unzip(frameworkDirInputStream, frameworkDir, true, true, options);
                }
                log.info("Binaries for framework {} has been successfully changed to version {} ", frameworkName, version);
            }
            getSupportFiles(frameworkName, tempBaseDir, frameworkDir);
        } catch (Exception exception) {
            log.error("Error while storing the binaries in agent", exception);
            throw exception;
        }
    }

    public void getSupportFiles(String frameworkName, String tempBaseDir, String frameworkDir) {
        // the agent id is captured here and set again inside the new thread
        String agentId = LoadConfigFile.getAgentId();
        if (frameworkName.equalsIgnoreCase("data")) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    LoadConfigFile.setAgentId(agentId);
                    try {
                        String frameworkUrl = "agent/" + agentId + "/framework/" + frameworkName + "/supportFiles";
                        Path zipFile = Paths.get(tempBaseDir + "/" + frameworkName + "_SupportFiles.zip");
                        File frameworkFile = restUtil.download(frameworkUrl, HttpMethod.POST, zipFile, null, null);
                        if (frameworkFile != null && frameworkFile.exists()) {
                            try (InputStream frameworkDirInputStream = new FileInputStream(frameworkFile)) {
                                FileUnzipUtil.unzip(frameworkDirInputStream, frameworkDir, false, false, new HashMap<>());
                            }
                        }
                    } catch (Exception exception) {
                        log.error("error while setting up drivers", exception);
                    }
                }
            };
            thread.start();
        }
    }

    @Override
    public void storeBinaries(InputStream inputStream, String zipFile) throws Exception {
        File file = new File(zipFile);
        OutputStream outputStream = new FileOutputStream(file);
        byte[] buffer = new byte[1024 * 64];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        inputStream.close();
        outputStream.close();
    }

    private String getFrameworkDir(String frameworkName, String version) {
        StringBuilder frameworkDirectory = new StringBuilder();
        frameworkDirectory.append(CommonUtility.getBaseDir()).append(File.separator).append(frameworkName);
        File file = new File(frameworkDirectory.toString());
        if (!file.exists()) {
            if (frameworkName.equalsIgnoreCase("web")) {
                renameFileOrMakeDirs("selenium", file);
            } else {
                file.mkdirs();
            }
        }
        return frameworkDirectory.toString();
    }

    private void renameFileOrMakeDirs(String source, File target) {
        String sourcePath = target.getParent().concat(File.separator).concat(source);
        File sourceFile = new File(sourcePath);
        if (sourceFile.exists()) {
            Path sourcePathPath = Paths.get(sourceFile.getPath());
            Path targetPath = Paths.get(target.getAbsolutePath());
            try {
                Files.move(sourcePathPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                log.error("Error while renaming file. Source : {}, target : {}", source, target.getName());
                throw new TACException("Error while renaming file");
            }
        } else {
            target.mkdirs();
        }
    }

    private String getTempDir(String frameworkName, String version) {
        StringBuilder frameworkDirectory = new StringBuilder();
        frameworkDirectory.append(CommonUtility.getBaseDir()).append(File.separator).append("temp");
        File file = new File(frameworkDirectory.toString());
        if (!file.exists()) {
            file.mkdirs();
        }
        return frameworkDirectory.toString();
    }

    @Override
    public void sendAgentStartedMessageToServer(String agentIdValue) {
        String url = "agentStarted/" + agentIdValue;
        AgentDTO agentDTO = new AgentDTO();
        LoadConfigFile instance = LoadConfigFile.getInstance();
        String agentUrl = instance.getPropertyAsString("agent.agentUrl");
        if (agentUrl != null) agentDTO.setAgentUrl(agentUrl);
        String responseString = restUtil.postData(url, agentDTO, String.class);
        if ("Failed".equals(responseString)) {
            log.error("Agent started with server response : {} ", responseString);
        } else {
            log.error("Agent started with server response (active frameworks and versions): {}", responseString);
            AgentStartedResponseDTO startedResponse = JsonUtil.parse(responseString, AgentStartedResponseDTO.class);
            disableInactiveFrameworks(startedResponse.getFrameworkVersion());
        }
    }

    @Override
    public Map<String, String> getExpressionValue(Map<String, String> expressionJson) {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<Object, Object> executionData = testRunExecutionData.getValidationData();
        String expressionInJson = expressionJson.get("expression");
        String seq = CommonUtility.getAsString(expressionJson.get("seq"));
        log.info("Expression: {}", expressionInJson);
        String expressionOutput;
        if (executionData != null && executionData.containsKey("variables") && executionData.get("variables") != null) {
            Map<String, Object> referenceMap = (Map<String, Object>) executionData.get("variables");
            Map<String, Object> localReferenceMap = EncryptUtil.getMaskedVariablesMapWithNewCopy(referenceMap);
            log.info("Variables used in expression evaluation: {}", localReferenceMap);
            try {
                final String attributeId = expressionJson.get("attributeId");
                if (attributeId != null) {
                    int id = CommonUtility.getInt(attributeId);
                    referenceMap.put("tac_current_attribute_id", id);
                    if (VariableUtils.containsInputValue(expressionInJson)) {
                        AttributeFieldLocator attributeFieldLocator = getAttributeFieldLocator(id, seq);
                        expressionJson.put("identifierAttributeValues", new ObjectMapper().writeValueAsString(attributeFieldLocator.getIdentifierAttributes()));
                        List<String> expressionList = ExpressionUtil.getExpressionParts(expressionInJson);
                        if (!CommonUtility.isEmpty(expressionList)) {
                            for (String exp : expressionList) {
                                if (!attributeFieldLocator.getParameterValues().containsKey(exp.toLowerCase())) {
                                    expressionJson.put("invalidIdentifier", "INVALID");
                                    return expressionJson;
                                }
                            }
                        }
                        referenceMap.putAll(attributeFieldLocator.getParameterValues());
                    }
                }
                expressionOutput = getExpressionOutput(expressionInJson, referenceMap, seq);
                if (EncryptUtil.isSecretParameterPresent(expressionInJson))
                    expressionJson.put("secretValueInd", "true");
                expressionJson.put("expressionOutput", expressionOutput);
            } catch (Exception exception) {
                if (null != exception.getMessage() && exception.getMessage().contains("Timeout")) {
                    expressionJson.put("error", "Timeout exceeded - Unable to get the reference data" + expressionInJson);
                } else if (exception.getMessage() != null && exception.getMessage().contains("Error reading nextTextValue")) {
                    expressionJson.put("error", "Error when reading the expression " + expressionInJson);
                } else if (exception.getMessage() != null && (exception.getMessage().contains("Unable") || exception.getMessage().contains("reference"))) {
                    expressionJson.put("error", "Unable to get the reference data " + expressionInJson);
                } else {
                    expressionJson.put("error", "Error in evaluating the expression " + expressionInJson);
                }
            }
        } else {
            String errorMessage = "Error in evaluating the expression " + expressionInJson + " as parameter's list is empty.";
            expressionJson.put("error", errorMessage);
        }
        return expressionJson;
    }

    @Override
    public Map<String, Object> getVariableDetailValues() {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<String, Object> variablesList = null;
        Map<Object, Object> executionData = testRunExecutionData.getValidationData();
        if (executionData != null && executionData.containsKey("variables") && executionData.get("variables") != null) {
            variablesList = (Map<String, Object>) executionData.get("variables");
        } else {
            log.error("No Variable Details found");
        }
        return variablesList;
    }


    @Override
    public String setExpressionValue(Map<String, String> expressionJson, int iterator) {
        String expressionOutput = "failure";
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<Object, Object> executionData = testRunExecutionData.getValidationData();
        String expressionInJson = expressionJson.get("expression");
        log.info("Expression: {}", expressionInJson);
        if (executionData != null && executionData.containsKey("variables") && executionData.get("variables") != null) {
            Map<String, Object> variablesList = (Map<String, Object>) executionData.get("variables");
            log.info("Variables used in expression evaluation: {}", EncryptUtil.getMaskedVariablesMapWithNewCopy(variablesList));
            try {
                variablesList.put(expressionInJson, Integer.toString(iterator));
                log.info("Expression value updated for variable : {} = {} ", expressionInJson, iterator);
                expressionOutput = "success";
            } catch (Exception exception) {
                String errorMessage = "Error in Setting value for the expression " + expressionInJson;
                expressionJson.put("error", errorMessage);
            }
        } else {
            String errorMessage = "Error in evaluating the expression " + expressionInJson + " as parameter's list is empty.";
            expressionJson.put("error", errorMessage);

        }
        return expressionOutput;
    }

    private AttributeFieldLocator getAttributeFieldLocator(final int attributeId, String seq) {
        AttributeFieldLocator attributeFieldLocator = new AttributeFieldLocator();
        Map<String, String> parameterVals = new HashMap<>();
        Map<String, String> resolvedValuesMap = new HashMap<>();
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<Object, Object> executionData = testRunExecutionData.getValidationData();
        if (executionData != null && executionData.get("transactions") != null) {
            Attribute currentAttribute = getCurrentTransaction().getAttributes().stream().filter(attr -> attr.getId() == attributeId).findAny().orElseThrow(() -> new TACException(String.format("No attribute found for id :%d", attributeId)));
            List<AttributeFieldLocatorParameter> attributeFieldLocatorParameters;
            if (currentAttribute.getAttributeFieldLocatorParameters() != null) {
                attributeFieldLocatorParameters = currentAttribute.getAttributeFieldLocatorParameters();
                if (attributeFieldLocatorParameters == null || attributeFieldLocatorParameters.isEmpty()) {
                    throw new TACException(String.format("No locator paramters were found for id : %d", attributeId));
                }

                for (AttributeFieldLocatorParameter attributeFieldLocatorParameter : attributeFieldLocatorParameters) {
                    String value = resolveTestDataValue(attributeFieldLocatorParameter.getValueAttributeId(),
                            seq, resolvedValuesMap, attributeFieldLocator, null, null,
                            null, true);
                    if (value != null) {
                        log.info("Field Identifier parameter : {} value is {}", attributeFieldLocatorParameter.getParameter(), value);
                        parameterVals.put(attributeFieldLocatorParameter.getParameter(), value);
                        attributeFieldLocator.setParameterValues(parameterVals);
                    }
                }
            }
        } else
            throw new TACException("No transction found to resolve the expression");


        return attributeFieldLocator;
    }

    public String getExpressionOutput(String expressionInJson, Map<String, Object> parameterValues, String seq) {
        Map<String, String> parameterVariableMap = new HashMap<>();
        if (!CommonUtility.isEmpty(seq))
            parameterVariableMap.put("seq", seq);
        AgentContext agentContext = new AgentContext();
        agentContext.setContext("agentJxelContext");
        agentContext.setParameterVariableMap(parameterVariableMap);
        JexlEngine jexlEngine = getAgentJexlEngine(agentContext);
        return getExpressionOutput(jexlEngine, expressionInJson, parameterValues);
    }


    @Override
    public String getExpressionOutput(JexlEngine jexlEngine, String expressionInJson, Map<String, Object> parameterValues) {
        TestRunExecutionData testRunExecutionData = TestRunExecutionData.getTestRunExecutionData();
        Map<Object, Object> executionData = testRunExecutionData.getValidationData();
        if (expressionInJson == null) {
            return expressionInJson;
        }

        if (VariableUtils.containsWithinExpression(expressionInJson, ExpressionUtil.GET_NEXT_FUNCTION_NAMES, true)) {
            log.warn("GetNext* method is used in the expression. The stack trace is printed.", new Exception("This is DEBUG message for GetNext* usage"));
        }
        Map<String, Object> resultMap = evaluateWithJexl(jexlEngine, expressionInJson, parameterValues);
        Map<String, Object> variablesList = (Map<String, Object>) resultMap.get("variables");
        if (variablesList != null) {
            variablesList.forEach((key, value) -> {
                if (parameterValues.containsKey(key) && value != null && (parameterValues.get(key) == null || !parameterValues.get(key).equals(value))) {
                    parameterValues.put(key, value.toString());
                    updateVariableDetail(key, value, null);
                }
            });
        }
        executionData.put("variables", parameterValues);
        return resultMap.get("expressionOutput").toString();
    }

    private Map<String, Object> resolveNestedVariables(Map<String, Object> variablesList) {
        for (Map.Entry<String, Object> entrySet : variablesList.entrySet()) {
            if (entrySet.getValue() != null && entrySet.getValue().toString().contains("${")) {
                Set<String> expressionSet = ExpressionUtil.getVariablesUsedInExp(entrySet.getValue().toString());
                boolean hasExpParm = false;
                for (String key : expressionSet) {
                    if (variablesList.containsKey(key) && variablesList.get(key) != null && variablesList.get(key) instanceof String && variablesList.get(key).toString().contains("${")) {
                        hasExpParm = true;
                    }
                }
                if (!hasExpParm) {
                    Map<String, Object> parameterValues = new HashMap<>();
                    parameterValues.putAll(variablesList);
                    parameterValues.putAll(getCurrentTACValues());
                    JexlEngine jexlEngine = getAgentJexlEngine();
                    Map<String, Object> output = evaluateWithJexl(jexlEngine, entrySet.getValue().toString(), parameterValues);
                    updateVariables((Map) output.get("variables"), variablesList);
                    entrySet.setValue(output.get("expressionOutput").toString());
                }
            }
        }
        return variablesList.values().stream().filter(obj -> obj != null && obj.toString().contains("${")).collect(Collectors.toList()).isEmpty() ? variablesList : resolveNestedVariables(variablesList);
    }

    public void updateVariables(Map<String, Object> subMap, Map<String, Object> variablesList) {
        if (subMap != null) {
            for (Map.Entry<String, Object> variableEntry : subMap.entrySet()) {
                String key = variableEntry.getKey();
                String value = variableEntry.getValue() != null ? variableEntry.getValue().toString() : null;
                if (value != null && variablesList != null && variablesList.containsKey(key) && !value.equals(variablesList.get(key))) {
                    variablesList.put(key, value);
                }
            }
        }
    }

    private static boolean logUpdateStatus = true;

    @Override
    public void checkAgentUpdate(boolean fwUpdate, String agentId) {
        try {
            if (logUpdateStatus) {
                log.info("Getting the latest agent binary version from server: AgentId = {}", agentId);
            }
            Properties properties = restUtil.getData("update/agent/" + agentId, Properties.class);
            if (properties == null) {
                if (logUpdateStatus) {
                    log.error("Unable to get the agent version information from server.");
                    logUpdateStatus = false;
                }
                return;
            }
            logUpdateStatus = true;
            String serverVersion = properties.getProperty("VERSION");
            String agentVersion = BuildVersion.getBuildVersion();
            log.info("Current Agent version = {}. Server version is = {}", agentVersion, serverVersion);
            if (serverVersion != null) {
                boolean doAgentUpdate = false;
                if (agentVersion == null) {
                    doAgentUpdate = true;
                } else {
                    Version currentVersion = new Version(agentVersion);
                    Version newVersion = new Version(serverVersion);
                    if (currentVersion.isLowerThan(newVersion)) {
                        log.warn("Agent version is lower than server version.");
                        doAgentUpdate = true;
                    } else {
                        log.warn("Agent version is {} server version. Skipping update from server.", (currentVersion.isEqual(newVersion) ? "same as" : "higher than"));
                    }
                }
                if (AgentApplication.isDevMode()) {
                    log.info("Dev Mode: Agent Update is skipped.");
                    doAgentUpdate = false;
                }
                if (doAgentUpdate) {
                    log.info("Downloading new agent version {} from server.", serverVersion);
                    String agentUpdateUrl = "downloadAgentBinary/" + agentId;
                    Path agentBinary = Paths.get(CommonUtility.getBaseDir()).resolve("tac-agent.zip-update");
                    File agentBinaryFile = agentBinary.toFile();
                    agentBinaryFile.delete();
                    File agentZip = restUtil.download(agentUpdateUrl, HttpMethod.GET, agentBinary, null, null);
                    if (agentZip != null && agentZip.exists()) {
                        AgentApplication.setRestartAgentForUpdate(true);
                    }
                }
                if (fwUpdate)
                    updateLatestFrameworkBinaries();
            } else {
                log.error("Server did not return the Agent's version available with the server.");
            }
        } catch (Exception exception) {
            log.error("Error checking for agent update", exception);
        }
    }
}
