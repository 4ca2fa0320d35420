package com.syvira.tac.common.util;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.VariableFormationDto;
import com.ulisesbocchio.jasyptspringboot.encryptor.DefaultLazyEncryptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.iv.RandomIvGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.StandardEnvironment;

/**
 * Encryption and masking of secret values. Keyed methods take their password from the caller (the
 * agent id, or the run key of a test run execution); the default encryptor is jasypt-spring-boot's,
 * configured by the jasypt.encryptor.* system properties or environment variables. Encrypted values
 * travel as "ENC(cipher)". A secret parameter is one whose name starts with "secret" (any case),
 * e.g. secretPassword; secret names and encrypted values are shown as "****".
 */
public class EncryptUtil {
	private static final Logger logger = LoggerFactory.getLogger(EncryptUtil.class);

	private static final String MASK = "****";
	private static final String ENC_SUFFIX = ")";
	private static final Pattern SECRET_NAME = Pattern.compile("(?<![A-Za-z0-9_])secret[A-Za-z0-9_]*",
			Pattern.CASE_INSENSITIVE);

	private static final StringEncryptor DEFAULT_ENCRYPTOR = new DefaultLazyEncryptor(new StandardEnvironment());

	private EncryptUtil() {
	}

	public static StringEncryptor stringEncryptor() {
		return DEFAULT_ENCRYPTOR;
	}

	public static String decrypt(String cipherText) {
		return DEFAULT_ENCRYPTOR.decrypt(cipherText);
	}

	private static StringEncryptor encryptor(String key) {
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setAlgorithm("PBEWITHHMACSHA512ANDAES_256");
		encryptor.setIvGenerator(new RandomIvGenerator());
		encryptor.setPassword(key);
		return encryptor;
	}

	public static String encrypt(String key, String plain) {
		return encryptor(key).encrypt(plain);
	}

	/**
	 * Returns null when the text was not encrypted with this key.
	 */
	public static String decrypt(String key, String cipherText) {
		try {
			return encryptor(key).decrypt(cipherText);
		} catch (Exception e) {
			logger.debug("Value could not be decrypted: {}", e.toString());
			return null;
		}
	}

	public static String decryptTestDataValue(String key, String value) {
		if (!isEncryptedValue(value)) {
			return value;
		}
		String cipherText = value.substring(CommonConstants.ENC_PREFIX.length(), value.length() - ENC_SUFFIX.length());
		return encryptor(key).decrypt(cipherText);
	}

	/**
	 * Decrypts every "ENC(..)" string inside a String, Map or List; returns the same shape.
	 */
	public static Object decryptTestDataObjectValue(String key, Object value) {
		if (value instanceof String) {
			return decryptTestDataValue(key, (String) value);
		} else if (value instanceof Map) {
			Map<Object, Object> result = new HashMap<>();
			((Map<?, ?>) value).forEach((k, v) -> result.put(k, decryptTestDataObjectValue(key, v)));
			return result;
		} else if (value instanceof Collection) {
			List<Object> result = new ArrayList<>();
			((Collection<?>) value).forEach(v -> result.add(decryptTestDataObjectValue(key, v)));
			return result;
		}
		return value;
	}

	/**
	 * The run key is derived from the test run execution id.
	 */
	public static String getTestRunExecutionEncryptionKey(int executionId) {
		return String.valueOf(executionId);
	}

	private static Object encryptValue(String key, Object value) {
		if (value == null || isEncryptedValuePresentInObject(value)) {
			return value;
		}
		return CommonConstants.ENC_PREFIX + encrypt(key, CommonUtility.getAsString(value)) + ENC_SUFFIX;
	}

	/**
	 * A copy of the variables map with the values of secret parameters encrypted with the run key.
	 */
	public static Object encryptObject(Object variables, int testRunExecutionId) {
		if (!(variables instanceof Map)) {
			return variables;
		}
		String key = getTestRunExecutionEncryptionKey(testRunExecutionId);
		Map<Object, Object> result = new HashMap<>();
		((Map<?, ?>) variables).forEach((name, value) -> result.put(name,
				isSecretParameterNamePresent(name) ? encryptValue(key, value) : value));
		return result;
	}

	public static Map<String, List<VariableFormationDto>> encryptVariableFormationObject(
			Map<String, List<VariableFormationDto>> variables, int testRunExecutionId) {
		String key = getTestRunExecutionEncryptionKey(testRunExecutionId);
		variables.values().forEach(list -> list.stream()
				.filter(v -> v.isSecretParameterInd() || isSecretName(v.getVariableName()))
				.forEach(v -> {
					v.setInitial_value(encryptValue(key, v.getInitial_value()));
					v.setFinal_value(encryptValue(key, v.getFinal_value()));
					v.setPrevious_value(encryptValue(key, v.getPrevious_value()));
				}));
		return variables;
	}

	public static boolean isEncryptedValue(String value) {
		return value != null && value.startsWith(CommonConstants.ENC_PREFIX) && value.endsWith(ENC_SUFFIX);
	}

	public static boolean isEncryptedValuePresentInObject(Object value) {
		if (value instanceof String) {
			return isEncryptedValue((String) value);
		} else if (value instanceof Map) {
			return ((Map<?, ?>) value).values().stream().anyMatch(EncryptUtil::isEncryptedValuePresentInObject);
		} else if (value instanceof Collection) {
			return ((Collection<?>) value).stream().anyMatch(EncryptUtil::isEncryptedValuePresentInObject);
		}
		return false;
	}

	public static boolean isSecretName(String name) {
		return name != null && SECRET_NAME.matcher(name).find();
	}

	public static boolean isSecretParameterPresent(String expression) {
		return isSecretName(expression);
	}

	public static boolean isSecretParameterNamePresent(Object value) {
		return isSecretName(CommonUtility.getAsString(value));
	}

	public static boolean isSecretParameterOrEncryptedValue(String expression, String value) {
		return isSecretParameterPresent(expression) || isEncryptedValue(value);
	}

	public static boolean isSecretParamOrEncryptedValuePresent(String expression, Object output) {
		return isSecretParameterPresent(expression) || isEncryptedValuePresentInObject(output);
	}

	public static String getMaskedParameterNames(String expression) {
		return expression == null ? null : SECRET_NAME.matcher(expression).replaceAll(MASK);
	}

	public static String getMaskedParameterValues(String value) {
		return value == null ? null : MASK;
	}

	public static Object getMaskedValue(Attribute attribute, Object value) {
		boolean secret = attribute != null && (attribute.isProtectedAttribute() || isSecretName(attribute.getName()));
		return value != null && (secret || isEncryptedValuePresentInObject(value)) ? MASK : value;
	}

	public static List<String> getMaskedVariablesList(List<String> values) {
		List<String> masked = new ArrayList<>();
		values.forEach(v -> masked.add(getMaskedParameterValues(v)));
		return masked;
	}

	/**
	 * A new map; the values of secret parameters and encrypted values read "****".
	 */
	@SuppressWarnings("unchecked")
	public static <T> Map<String, T> getMaskedVariablesMapWithNewCopy(Map<String, T> variables) {
		if (variables == null) {
			return null;
		}
		Map<String, T> masked = new HashMap<>(variables);
		masked.replaceAll((name, value) -> value != null
				&& (isSecretName(name) || isEncryptedValuePresentInObject(value)) ? (T) MASK : value);
		return masked;
	}

	/**
	 * A copy of an /expressionValue answer with the output masked when it came from a secret.
	 */
	public static Map<String, String> maskExpressionOutput(Map<String, String> expressionOutput) {
		Map<String, String> masked = new HashMap<>(expressionOutput);
		if ("true".equals(masked.get(CommonConstants.SECRET_VALUE_IND))
				|| isSecretParameterPresent(masked.get(CommonConstants.AGENT_REQUEST_EXPRESSION))) {
			masked.computeIfPresent(CommonConstants.EXPRESSION_OUTPUT, (k, v) -> MASK);
		}
		return masked;
	}
}
