/*
 * Evaluates and inspects JEXL expressions embedded in text as ${...} blocks. evaluateExpression
 * splits the text with getExpressionParts, normalises variable values, runs each block through a
 * strict engine over a case-insensitive context, and splices each result back into the text.
 * Variables the scripts changed or created are then written back into the caller's map. A static
 * initialiser records by reflection which function names and argument counts the helper classes
 * expose. extractFunctionAndIdentifiers uses that table to check function calls in parsed syntax
 * trees without running them, while defaultVariables supplies constant maps to every context.
 */
package com.syvira.tac.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.javafaker.CreditCardType;
import com.syvira.tac.common.exception.InvalidExpressionException;
import com.syvira.tac.common.exception.TACException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlFeatures;
import org.apache.commons.jexl3.JexlInfo;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.internal.Engine;
import org.apache.commons.jexl3.internal.Scope;
import org.apache.commons.jexl3.internal.Script;
import org.apache.commons.jexl3.parser.ASTArrayAccess;
import org.apache.commons.jexl3.parser.ASTEmptyFunction;
import org.apache.commons.jexl3.parser.ASTFunctionNode;
import org.apache.commons.jexl3.parser.ASTIdentifier;
import org.apache.commons.jexl3.parser.ASTJexlScript;
import org.apache.commons.jexl3.parser.ASTNumberLiteral;
import org.apache.commons.jexl3.parser.ASTStringLiteral;
import org.apache.commons.jexl3.parser.JexlNode;
import org.apache.commons.jexl3.parser.SimpleNode;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpressionUtil {

	/** The logger instance. */
	private static final Logger logger = LoggerFactory.getLogger(ExpressionUtil.class);

	/**
	 * Built-in parameter names. retrieveVariablesFromExpressions drops them through the
	 * lower-cased copy STD_PARAMS_IC, so a standard name in any letter case is never reported as a
	 * user variable.
	 */
	public static final List<String> STANDARD_PARAMETERS = new ArrayList<>();
	public static Set<String> STD_PARAMS_IC;

	public static final List<String> GET_NEXT_FUNCTION_NAMES = new ArrayList<>();

	/**
	 * Keys listed here keep their text value in getUpdatedVariableMap even when it looks numeric,
	 * because the numeric conversion is skipped for them.
	 */
	public static List<String> conversionExclusions = Arrays.asList("tac_aut_version");

	/**
	 * Keyed by "namespace:name", or by the bare name when there is no namespace. Each set holds
	 * every parameter count seen across overloads, so overloads with 1 and 3 parameters give {1,
	 * 3}. varArgsFunctions keeps only the counts whose last parameter is varargs or an array.
	 */
	private static Map<String, Set<Integer>> validFunctions = new ConcurrentHashMap<>();
	private static Map<String, Set<Integer>> varArgsFunctions = new ConcurrentHashMap<>();

	/**
	 * getContext merges these into every context. Because the values are maps, an expression can
	 * write TimeUnit.SECONDS as a map lookup. evaluateExpression skips these keys when it copies
	 * new variables back to the caller.
	 */
	private static Map<String, Object> defaultVariables = new HashMap<>();

	static {
		Map<String, Object> timeUnits = new HashMap<>();
		timeUnits.put("DAYS", TimeUnit.DAYS);
		timeUnits.put("HOURS", TimeUnit.HOURS);
		timeUnits.put("MINUTES", TimeUnit.MINUTES);
		timeUnits.put("SECONDS", TimeUnit.SECONDS);
		timeUnits.put("MICROSECONDS", TimeUnit.MICROSECONDS);
		timeUnits.put("MILLISECONDS", TimeUnit.MILLISECONDS);

		Map<String, Object> creditCardTypes = new HashMap<>();
		creditCardTypes.put("VISA", CreditCardType.VISA);
		creditCardTypes.put("MASTERCARD", CreditCardType.MASTERCARD);
		creditCardTypes.put("DISCOVER", CreditCardType.DISCOVER);
		creditCardTypes.put("AMERICAN_EXPRESS", CreditCardType.AMERICAN_EXPRESS);
		creditCardTypes.put("DINERS_CLUB", CreditCardType.DINERS_CLUB);
		creditCardTypes.put("JCB", CreditCardType.JCB);
		creditCardTypes.put("SWITCH", CreditCardType.SWITCH);
		creditCardTypes.put("SOLO", CreditCardType.SOLO);
		creditCardTypes.put("DANKORT", CreditCardType.DANKORT);
		creditCardTypes.put("FORBRUGSFORENINGEN", CreditCardType.FORBRUGSFORENINGEN);
		creditCardTypes.put("LASER", CreditCardType.LASER);

		defaultVariables.put("TimeUnit", timeUnits);
		defaultVariables.put("CreditCardType", creditCardTypes);

		STANDARD_PARAMETERS.add("tac_all_aut_versions");
		STANDARD_PARAMETERS.add("tac_aut_version");
		STANDARD_PARAMETERS.add("tac_current_browser");
		STANDARD_PARAMETERS.add("tac_current_environment");
		STANDARD_PARAMETERS.add("tac_current_tool");
		STANDARD_PARAMETERS.add("tac_current_agent");
		STANDARD_PARAMETERS.add("TAC_ACTUAL_VALUE");
		STANDARD_PARAMETERS.add("tac_test_run_index");
		STANDARD_PARAMETERS.add("tac_test_run_asset_index");
		STANDARD_PARAMETERS.add("tac_execution_mode");
		STANDARD_PARAMETERS.add("tac_execution_id");
        STANDARD_PARAMETERS.add("tac_current_attribute_id");
        STANDARD_PARAMETERS.add("tac_last_downloaded_file_path");
		// Lower-cased copy built once for case-insensitive lookups. It is a snapshot, so names
		// added to STANDARD_PARAMETERS after class initialisation are not in it.
		STD_PARAMS_IC = STANDARD_PARAMETERS.stream()
				.map(String::toLowerCase)
				.collect(Collectors.toSet());

		GET_NEXT_FUNCTION_NAMES.add("nextNumberFrom");
		GET_NEXT_FUNCTION_NAMES.add("nextNumberFromProject");
		GET_NEXT_FUNCTION_NAMES.add("nextTextFrom");
		GET_NEXT_FUNCTION_NAMES.add("nextTextFromProject");
		GET_NEXT_FUNCTION_NAMES.add("waitLock");
		GET_NEXT_FUNCTION_NAMES.add("waitLockAndGetNextTextFrom");

		// Each class is looked up by name, and one missing from the classpath is skipped silently,
		// so the table holds only the functions of classes present at run time. The "generate",
		// "text" and "date" prefixes match the namespaces registered in getJexlEngine. Two classes
		// share "generate", so the counts of same-named methods merge under one key.
		gatherSupportedFunctions(null, "com.syvira.tac.common.util.CustomExpressions", validFunctions, varArgsFunctions);
		gatherSupportedFunctions("generate", "com.syvira.tac.common.util.CustomExpressionsFaker" , validFunctions, varArgsFunctions);
		gatherSupportedFunctions("generate", "com.github.javafaker.Faker" , validFunctions, varArgsFunctions);
		gatherSupportedFunctions(null, "com.syvira.tac.agent.util.AgentCustomExpressions" , validFunctions, varArgsFunctions);
		gatherSupportedFunctions(null, "com.syvira.tac.serverweb.util.ServerCustomExpressions" , validFunctions, varArgsFunctions);
        gatherSupportedFunctions("text", "com.syvira.tac.common.util.CustomExpressionsStringUtilities" , validFunctions, varArgsFunctions);
        gatherSupportedFunctions("date", "com.syvira.tac.common.util.CustomExpressionsDateUtilities" , validFunctions, varArgsFunctions);

		logger.info("Valid functions supported in expressions: {}", validFunctions);
		logger.info("Valid functions supporting variable arguments: {}", varArgsFunctions);
	}

	/**
	 * Walks getMethods, which also returns inherited public methods such as those of Object, and
	 * adds each method's parameter count under its key. Overloads accumulate into one sorted set.
	 * For example, a method with a String then a varargs parameter adds 2 to both maps.
	 */
	private static void gatherSupportedFunctions(String namespace, String className,
			Map<String, Set<Integer>> validFunctions, Map<String, Set<Integer>> varArgsFunctions) {
		Class clz = null;
		try {
			clz = Class.forName(className);
			for (Method m : clz.getMethods()) {
				String key = (namespace == null ? "" : (namespace + ":")) +  m.getName();
				Set<Integer> numArgsList = validFunctions.computeIfAbsent(key, k -> new TreeSet<>());
				int count = m.getParameterCount();
				numArgsList.add(count);
				// The count > 0 guard avoids indexing an empty parameter array. A plain array as
				// the last parameter is treated the same as varargs.
				if (count > 0
					&& (m.getParameters()[count-1].isVarArgs() || m.getParameters()[count-1].getType().isArray())) {
					Set<Integer> numVarArgsList = varArgsFunctions.computeIfAbsent(key, k -> new TreeSet<>());
					numVarArgsList.add(count);
				}
			}
		}
		catch (ClassNotFoundException | ExceptionInInitializerError e) {
			// Ignore - the class may not be available on the classpath.
		}
	}
	
	/**
	 * Holds only static members and is not meant to be instantiated.
	 */
	private ExpressionUtil() {

	}

	/**
	 * Returns a new map and leaves the input untouched. Each entry is copied first.
	 * Numeric-looking strings are then replaced unless the key is excluded or ends with "_text",
	 * and null values become "". For example, if number() returns the Double 42.0 for "42", then
	 * 42.0 % 1 == 0 and the stored value is the Long 42, while 2.5 stays a Double.
	 */
	public static Map<String, Object> getUpdatedVariableMap(Map<String, Object> pVariableMap) {
		Map<String, Object> variables = new HashMap<>();
		pVariableMap.forEach((key, value) -> {
			variables.put(key, value);
			if (!conversionExclusions.contains(key)
					&& !key.endsWith("_text")
					&& value != null
					&& value instanceof String
					&& NumberUtils.isCreatable(value.toString())) {
				// When number() yields null, the original string is kept.
				Object x = CustomExpressions.DEFAULT.number(value);
				if (x == null) {
					x = value;
				}
				if (x instanceof Double) {
					Double d = (Double) x;
					variables.put(key, d);
					// A whole-valued Double overwrites the Double just stored with its Long value.
					if (d % 1 == 0) {
						variables.put(key, d.longValue());
					}
				} else if (x instanceof Long) {
					Long l = (Long) x;
					variables.put(key, l);
				} else if (x instanceof Integer) {
					Integer i = (Integer) x;
					variables.put(key, i);
				} else {
					variables.put(key, x);
				}
			}

			// Null becomes empty text, so the strict engine sees a string rather than a null
			// operand.
			if (value == null) {
				variables.put(key, "");
			}
		});
		return variables;
	}

	/**
	 * Builds a fresh engine for every call.
	 */
	public static Map<String, Object> evaluateExpression(String pExpressionString, Map<String, Object> pVariableMap) {
		JexlEngine jexlEngine = getJexlEngine();
		return evaluateExpression(jexlEngine, pExpressionString, pVariableMap);
	}

	/**
	 * Returns a map with "expressionOutput" and "variables", which is the caller's own map updated
	 * in place. A "message" entry is added when the output is exactly "false". Text with no
	 * variable reference is returned unchanged and no script runs. Any failure is logged and
	 * rethrown as an InvalidExpressionException whose message is chosen from the cause's text.
	 */
	public static Map<String, Object> evaluateExpression(JexlEngine jexlEngine, String pExpressionStringObj, Map<String, Object> pVariableMap) {

		String pExpressionString = pExpressionStringObj.toString();
		Map<String, Object> response = new HashMap<>();
		Map<String, Object> variables = null;
		Map<String, Object> originalVariables = null;
		try {

			String lResult = null;
			Object lExpression = null;
			if (pVariableMap == null) {
				pVariableMap = new HashMap<>();
			}

			if (Boolean.TRUE.equals(VariableUtils.containsVariable(pExpressionString))) {
				variables = getUpdatedVariableMap(pVariableMap);
				if (variables != null) {
					// Snapshot taken before evaluation. resolveExpressionInternal writes new
					// values into `variables`, and this copy lets the loops below tell changed
					// values from unchanged ones.
					originalVariables = new HashMap<>(variables);
				}
				lExpression = resolveExpressionInternal(pExpressionString, variables, jexlEngine);
				// resolveExpressionInternal returns null only when the whole text was a single
				// block that evaluated to null.
				if (lExpression == null) {
					throw new InvalidExpressionException("failed");
				}
				lResult = (String) lExpression;
			} else {
				lResult = pExpressionString;
			}

			response.put("expressionOutput", lResult);

			// An output of exactly "false" counts as a failed condition. It is only logged and
			// reported; no exception is raised.
			if (lResult.equals("false")) {
				String failureMessage = String.format("Condition \"%s\" was evaluated and resulted in failure.", pExpressionString);
				logger.error(failureMessage);
				response.put("message", failureMessage);
			}

			// getContext adds defaultVariables to `variables` and indexes keys by lower case.
			// getUniqueMap then yields one value per lower-cased name, which is why the lookups
			// below use sKey.toLowerCase(). When `variables` is null, a new map is used and
			// uniqueMap holds only the defaults, which the second loop skips.
			Map<String, Object> uniqueMap = getContext(null, variables).getUniqueMap();
			if (originalVariables != null && uniqueMap != null) {
				// First pass writes back values that changed, matching the caller's key while
				// ignoring case so its spelling is kept. For example, an original "Count"=1 and a
				// script assignment count = 2 give uniqueMap "count"=2, which differs, so the
				// caller's "Count" becomes 2. Values merely converted by getUpdatedVariableMap
				// compare equal and are not written back.
				for (Map.Entry e : originalVariables.entrySet()) {
					String sKey = (String) e.getKey();
					Object uniqueValue = uniqueMap.get(sKey.toLowerCase());
					if (isSame(e.getValue(), uniqueValue)) {
						continue;
					}
					updateMapValue(pVariableMap, sKey, uniqueValue);
				}
			}

			if (uniqueMap != null) {
				// Second pass adds variables that the scripts created. Originals and default
				// constants are skipped, with names compared ignoring case. New names arrive
				// lower-cased from uniqueMap.
				for (Map.Entry e : uniqueMap.entrySet()) {
					String sKey = (String) e.getKey();
					Object uniqueValue = e.getValue();
					if (originalVariables != null && containsMapKey(originalVariables, sKey)) {
						continue;
					}
					if (containsMapKey(defaultVariables, sKey)) {
						continue;
					}
					updateMapValue(pVariableMap, sKey, uniqueValue);
				}
			}

			response.put("variables", pVariableMap);

			return response;
		} catch (Exception e) {
			logger.error("Error evaluating expression", e);
			StringBuilder message = new StringBuilder("Failed to evaluate expression " + pExpressionString + ". ");
			if (e.getMessage() != null && e.getMessage().contains("null operand")) {
				message.append("Some of the parameters does not exist or the value of the parameter is null.");
			} else if (e.getMessage() != null && e.getMessage().contains("unsolvable function/method")) {
				message.append(e.getMessage().substring(e.getMessage().indexOf(" ")));
			} else if (e.getMessage() != null && e.getMessage().contains("Error reading nextTextValue")) {
				message.append("Error reading nextTextValue of the reference data - " + pExpressionString);
			} else if (e.getMessage() != null && e.getMessage().contains("Timeout")) {
				message.append("Timeout exceeded - Unable to get the reference data");
			} else if (e.getMessage() != null && e.getMessage().contains("Unable") && e.getMessage().contains("reference")) {
				message.append("Unable to get the reference data.");
			} else if (e.getMessage() != null && e.getMessage().contains("Invalid number")) {
				message.append("The provided parameter value is invalid. Please ensure that the parameter value is correctly defined.");
			}
			response.put("message", message);
			throw new InvalidExpressionException(message.toString(), e);
		}
	}

	/**
	 * Compiles the ${} blocks only when a variable reference is present, so syntax errors surface
	 * as InvalidExpressionException. Otherwise an empty map is returned.
	 */
	public static Map<String, Object> parseExpression(String pExpressionString) {
		JexlEngine jexlEngine = getJexlEngine();
		Map<String, Object> response = new HashMap<>();
		try {
			String lResult = null;

			if (Boolean.TRUE.equals(VariableUtils.containsVariable(pExpressionString))) {
				response = parseExpressionInternal(pExpressionString, jexlEngine);
			}

			return response;
		} catch (Exception e) {
			logger.error("Error parsing expression", e);
			StringBuilder message = new StringBuilder("Failed to parse expression " + pExpressionString + ". ");
			throw new InvalidExpressionException(message.toString(), e);
		}

	}

	/**
	 * Replaces the value of the first String key equal to `key` ignoring case, keeping that key's
	 * spelling, and adds `key` as given when none matches. Putting an existing key inside the
	 * entrySet loop only replaces a value, and the loop breaks right after.
	 */
	private static void updateMapValue(Map<?,?> inMap, Object key, Object value) {
		boolean updated = false;
		Map<Object, Object> inputMap = (Map<Object, Object>) inMap;
		if (key instanceof String) {
			String k = (String) key;
			for (Map.Entry e : inputMap.entrySet()) {
				if (e.getKey() instanceof String == false) {
					continue;
				}
				String eK = (String) e.getKey();
				if (eK.equalsIgnoreCase(k)) {
					inputMap.put(e.getKey(), value);
					updated=true;
					break;
				}
			}
			if (updated==false) {
				inputMap.put(key, value);
			}
		} else {
			inputMap.put(key, value);
		}
	}

	/**
	 * Tries an exact lookup first, then falls back to a linear case-insensitive scan over String
	 * keys.
	 */
	private static boolean containsMapKey(Map<?,?> inMap, Object key) {
		boolean contains = inMap.containsKey(key);
		if (contains == false) {
			Map<Object, Object> inputMap = (Map<Object, Object>) inMap;
			if (key instanceof String) {
				String k = (String) key;
				for (Map.Entry e : inputMap.entrySet()) {
					if (e.getKey() instanceof String) {
						String eK = (String) e.getKey();
						if (eK.equalsIgnoreCase(k)) {
							contains = true;
							break;
						}
					}
				}
			}
		}
		return contains;
	}

	/**
	 * Null-safe equals. A Long 1 and an Integer 1 are not equal, so a change of numeric type
	 * counts as a change.
	 */
	private static boolean isSame(Object v1, Object v2) {
		if (v1==null && v2==null) {
			return true;
		} else if (v1==null || v2==null) {
			return false;
		} else {
			return v1.equals(v2);
		}
	}

	/**
	 * Each call builds a new engine with a new CustomExpressions(true) as its arithmetic.
	 */
	private static JexlEngine getJexlEngine() {
		return getJexlEngine(new CustomExpressions(true));
	}

	public static JexlEngine getJexlEngine(CustomExpressions customExpression) {
		return getJexlEngine(customExpression, null);
	}

	/**
	 * The given namespaces map is changed in place, gaining or overwriting the "generate", "text"
	 * and "date" entries. strict(true) makes undefined variables and null operands raise errors
	 * instead of yielding null.
	 */
	public static JexlEngine getJexlEngine(CustomExpressions customExpression, Map<String, Object> namespaces) {
		JexlEngine jexlEngine = null;
		JexlBuilder b = new JexlBuilder().arithmetic(customExpression);
		if (namespaces == null) {
			namespaces = new HashMap<>();
		}
		namespaces.put("generate", CustomExpressionsFaker.DEFAULT);
		namespaces.put("text", CustomExpressionsStringUtilities.DEFAULT);
		namespaces.put("date", CustomExpressionsDateUtilities.DEFAULT);
		b.namespaces(namespaces);
		jexlEngine = b.strict(true).create();

		return jexlEngine;
	}

	public static List<String> getExpressionParts(String pExpressionString) {
		return getExpressionParts(pExpressionString, -1);
	}

	/**
	 * Returns the inner text of each ${...} block in order, at most `limit` of them when limit >
	 * 0. The end brace is extended while the latest segment still contains "{". Trace for
	 * "${f({})}": the first "}" gives "${f({}", which holds a "{" past offset 2, so the search
	 * resumes. The next "}" gives ")}" with no "{", so the block is "${f({})}" and the result is
	 * "f({})". Indices refer to the trimmed text, and an unclosed block throws.
	 */
	public static List<String> getExpressionParts(String pExpressionString, int limit) {
		List<String> results = new ArrayList<>();
		String lExpressionMain = null;
		int lExpressionStartIndex = 0;
		String lExpressionEndPart = null;
		int lExpressionEndIndex = 0;

		lExpressionMain = pExpressionString.trim();
		lExpressionStartIndex = lExpressionMain.indexOf("${");

		while (lExpressionStartIndex >= 0) {
			int lTmpIndex = lExpressionStartIndex;
			while (true) {
				lExpressionEndIndex = lExpressionMain.indexOf("}", lTmpIndex) + 1;
				if (lExpressionEndIndex == 0) {
					throw new InvalidExpressionException("The expression used is invalid: " + pExpressionString);
				}
				lExpressionEndPart = substr(lExpressionMain, lTmpIndex, lExpressionEndIndex);
				// The first segment is searched from offset 2 so the block's own opening brace is
				// not counted. Later segments begin after the previous "}".
				if (lExpressionEndPart.indexOf("{", (lTmpIndex == lExpressionStartIndex) ? 2 : 0) >= 0) {
					lTmpIndex = lExpressionEndIndex;
				} else {
					break;
				}
			}

			if (lTmpIndex != lExpressionStartIndex) {
				lExpressionEndPart = substr(lExpressionMain, lExpressionStartIndex, lExpressionEndIndex);
			}
			String expr = removeExpressionTag(lExpressionEndPart);
			results.add(expr);
			if (limit > 0 && results.size() == limit) {
				return results;
			}
			// The next search starts after this block's closing brace, so blocks never overlap.
			lExpressionStartIndex = lExpressionMain.indexOf("${", lExpressionEndIndex);
		}
		return results;
	}

	public static String substr(String pString, int pStart, int pEnd) {
		return pString.substring(pStart, pEnd);
	}

	/**
	 * Keeps the text between the first "${" and the last "}", so "a ${x} b" becomes "x". The input
	 * is returned unchanged when there is no "${" or no "}" after it.
	 */
	public static String removeExpressionTag(String pExpressionString) {

		int startLoc, endLoc;
		startLoc = pExpressionString.indexOf("${");
		if (startLoc >= 0) {
			endLoc = pExpressionString.lastIndexOf("}");
			if (endLoc > startLoc) {
				pExpressionString = substr(pExpressionString, startLoc + 2, endLoc);
			}
		}

		return pExpressionString;
	}

	/**
	 * The passed map itself gains the defaultVariables entries, overwriting keys with the same
	 * names. The context wraps that same map.
	 */
	public static CaseInsensitiveMapContext getContext(JexlScript e, Map<String, Object> pVariableMap) {
		if (pVariableMap == null) {
			pVariableMap = new HashMap<>();
		}
		// Make the predefined constants (TimeUnit, CreditCardType) available to every expression
		pVariableMap.putAll(defaultVariables);
		return new CaseInsensitiveMapContext(e, pVariableMap);
	}

	/**
	 * Wraps the given map without copying it, so assignments made by scripts land in the caller's
	 * map. keyMapper maps each lower-cased name to every spelling present, in the order first
	 * seen.
	 */
	public static class CaseInsensitiveMapContext implements JexlContext, JexlContext.ThreadLocal {

		private final Map<String, Object> map;
		private final Map<String, List<String>> keyMapper = new HashMap<>();

		public CaseInsensitiveMapContext(JexlScript e) {
			this(e, null);
		}

		/**
		 * When a script is given, each variable it references without an exact key gets one in the
		 * referenced spelling. The value is copied from a case variant, or null when there is
		 * none. For example, a map {"Name":"a"} with a script using "name" ends up holding both
		 * spellings with the value "a".
		 */
		public CaseInsensitiveMapContext(JexlScript e, Map<String, Object> vars) {
			super();
			this.map = vars==null?new HashMap<>():vars;
			for (String key : map.keySet()) {
				addToKeyMapper(key);
			}
			if (e!=null) {
				Set<List<String>> varSet = e.getVariables();
				for (List<String> varList : varSet) {
					for (String v : varList) {
						if (map.containsKey(v)==false && has(v)==true) {
							Object x = get(v);
							set(v, x);
						} else if (map.containsKey(v)==false && has(v)==false) {
							set(v, null);
						}
					}
				}
			}
		}

		/**
		 * The lower-cased names, returned as keyMapper's live key set.
		 */
		public Set<String> getUniqueVariables() {
			return keyMapper.keySet();
		}

		/**
		 * One entry per lower-cased name, valued through get. For example, {"Count":1} gives
		 * {"count":1}.
		 */
		public Map<String, Object> getUniqueMap() {
			Map<String, Object> ret = new HashMap<>();
			for (String key : keyMapper.keySet()) {
				ret.put(key, this.get(key));
			}
			return ret;
		}

		/**
		 * Adds the spelling at most once per lower-cased name. The first spelling registered is
		 * the one get falls back to.
		 */
		private void addToKeyMapper(String key) {
			String newKey = key.toLowerCase();
			List<String> mappedKeys = keyMapper.getOrDefault(newKey, new ArrayList<>());
			if (mappedKeys.contains(key)==false) {
				mappedKeys.add(key);
				keyMapper.put(newKey, mappedKeys);
			}
		}

		@Override
		public boolean has(String name) {
			boolean ret = map.containsKey(name);

			if (!ret) {
				ret = keyMapper.containsKey(name.toLowerCase());
			}

			return ret;
		}

		@Override
		public Object get(String name) {
			Object ret = map.get(name);

			String keyInLower = name.toLowerCase();

			if (ret == null && keyMapper.containsKey(keyInLower)) {
				List<String> mappedKeys = keyMapper.get(keyInLower);
				if (mappedKeys.size() > 0) {
					String newKey = mappedKeys.get(0);
					ret = map.get(newKey);
				}
			}

			return ret;
		}

		/**
		 * Writes the value under every spelling that shares the lower-cased form, keeping them in
		 * step, then adds `name` itself when absent. A script assignment count = 3 over a map
		 * holding "Count" therefore updates "Count" and also adds "count".
		 */
		public void set(String name, Object value) {
			boolean existingUpdated = false;
			List<String> mappedKeys = keyMapper.get(name.toLowerCase());
			if (mappedKeys!=null) {
				for (String newKey : mappedKeys) {
					map.put(newKey, value);
					existingUpdated = true;
				}
			}
			if (map.containsKey(name)==false) {
				map.put(name, value);
				addToKeyMapper(name);
			}
		}

		/**
		 * Also empties the wrapped map, which may belong to the caller.
		 */
		public void clear() {
			map.clear();
			keyMapper.clear();
		}
	}

	/**
	 * Evaluates each block in order and replaces that block's first literal occurrence with its
	 * text result, returning the rewritten text. All blocks share one context, so assignments made
	 * in earlier blocks are visible to later ones. Before evaluation, updateVariableMap decodes
	 * "tac:json:" strings into lists. After each block, updatePreviousVariableMap encodes lists
	 * back to that form.
	 */
	public static Object resolveExpressionInternal(String pExpressionString, Map<String, Object> pVariableMap, JexlEngine lJexlEngine) {
		Object lResult = null;
		String lExpressionPart = null;
		JexlScript e = null;
		List<String> lExpression = getExpressionParts(pExpressionString);
		updateVariableMap(pExpressionString, pVariableMap);
		// `e` is still null here, so the context pre-registers nothing from the script. One
		// context is built for all blocks.
		JexlContext context = getContext(e, pVariableMap);
		for (String expr : lExpression) {
			e = lJexlEngine.createScript(expr);
			try {
				lResult = e.execute(context);
			}
			catch(NumberFormatException ex) {
				throw new TACException("Invalid number format", ex);
			}
			catch (Exception exx) {
				if (exx.getCause() != null && exx.getCause().getMessage() != null && exx.getCause().getMessage().contains("Error reading ")) {
					throw new TACException(exx.getCause().getMessage(), exx);
				}
				if (exx.getCause() != null && exx.getCause().getMessage() != null && exx.getCause().getMessage().contains("Timeout")) {
					throw new TACException("Timeout exceeded - Unable to get the reference data", exx);
				}
				if (exx.getCause() != null && exx.getCause().getMessage() != null && exx.getCause().getMessage().contains("reference")) {
					throw new TACException("Unable to get the reference data", exx);
				}
				throw new TACException("Exception occured", exx);
			}
			updatePreviousVariableMap(pExpressionString, pVariableMap);

			lExpressionPart =  "${" + expr + "}";
			if (lResult != null) {
				String result=null;
				// A List result becomes "tac:json:" followed by its JSON, for example ["a","b"].
				// If serialisation fails, getAsString is used instead.
				if (lResult instanceof List) {
					ObjectMapper mapper = new ObjectMapper();
					try {
						result = "tac:json:" + mapper.writeValueAsString(lResult);
					}catch (Exception serializationException) {
						result = CommonUtility.getAsString(lResult);
					}

				}else {
					result = CommonUtility.getAsString(lResult);
				}

				// The replacement text of replaceFirst gives "$" and "\" special meaning, so the
				// value goes through escapeRegExpForValue first. The pattern side is quoted with
				// LITERAL.
				result = CustomExpressions.DEFAULT.escapeRegExpForValue(result);
				// Only the first occurrence is replaced, which matches the
				// one-entry-per-occurrence list from getExpressionParts. For example, "${a}-${a}"
				// with a=1 becomes "1-${a}", then "1-1".
				pExpressionString = Pattern.compile(lExpressionPart,Pattern.LITERAL).matcher(pExpressionString).replaceFirst(result);
			} else {
				// When the whole text is this one block and it yields null, the method returns
				// null. Inside larger text, the block is replaced by the word null.
				if (pExpressionString.equals(lExpressionPart)) {
					pExpressionString =null;
					break;
				} else {
					pExpressionString = Pattern.compile(lExpressionPart,Pattern.LITERAL).matcher(pExpressionString).replaceFirst("null");
				}
			}
		}

		// The context wraps this same map, so a value can change only where the entry holds null.
		// It then takes the value of another spelling of the same name.
		for (Map.Entry<String, Object> entry : pVariableMap.entrySet()) {
			if (context.has(entry.getKey())) {
				entry.setValue(context.get(entry.getKey()));
			}
		}

		return pExpressionString;
	}

	/**
	 * Names from getVariablesUsedInExp are lower-cased, so only keys stored in lower case are
	 * matched here. Invalid data is rethrown as TACException.
	 */
	private static Map<String, Object> updatePreviousVariableMap(String pExpressionString, Map<String, Object> pVariableMap) {
		Set<String> variables = getVariablesUsedInExp(pExpressionString);
		ObjectMapper objectMapper = new ObjectMapper();
		for (String parameter : variables) {
			Object value = pVariableMap.get(parameter);
			if (value instanceof List) {
				try {
					String parameterValue = "tac:json:" + objectMapper.writeValueAsString(value);
					pVariableMap.put(parameter, parameterValue);
				} catch (JsonProcessingException e) {
					throw new TACException(e);
				}
			}
		}
		return pVariableMap;
	}

	/**
	 * Turns a value such as tac:json:["a","b"] into the list [a, b] for each variable the
	 * expression names, looked up by its lower-cased name. Malformed JSON is rethrown as
	 * TACException.
	 */
	public static Map<String, Object> updateVariableMap(String pExpressionString, Map<String, Object> pVariableMap) {
		Set<String> varaibles = getVariablesUsedInExp(pExpressionString);
		for (String parameter : varaibles) {
			ObjectMapper objectMapper = new ObjectMapper();
			Object value = pVariableMap.get(parameter);
			if (value instanceof String) {
				try {
					String parameterValue = (String) value;
					if (parameterValue.startsWith("tac:json:")) {
						String jsonString = parameterValue.replaceFirst("tac:json:", "");
						logger.info("Updated given parameter :{} value is List :{} ", parameter, parameterValue);
						List<String> resultList = objectMapper.readValue(jsonString, new TypeReference<List<String>>() {});
						pVariableMap.put(parameter, resultList);
					}
				} catch (JsonProcessingException e) {
					throw new TACException(e);
				}
			}
		}
		return pVariableMap;
	}

	/**
	 * createScript throws on a syntax error, which is how parseExpression reports invalid blocks.
	 * The returned map is the one created at the start.
	 */
	public static Map<String, Object> parseExpressionInternal(String pExpressionString, JexlEngine lJexlEngine) {
		Map<String, Object> lResult = new HashMap<>();

		List<String> lExpressions = null;

		lExpressions = getExpressionParts(pExpressionString);
		for (String lExpression : lExpressions) {
			JexlScript e = lJexlEngine.createScript(lExpression);
			Script script = (Script) e;
		}
		return lResult;
	}

	/**
	 * Takes the references found by VariableUtils, strips their ${} tags, and collects the
	 * variable names through retrieveVariablesFromExpressions. The names come back lower-cased
	 * with standard parameters removed.
	 */
	public static Set<String> getVariablesUsedInExp(String expression) {
		List<String> variables = VariableUtils.extractVariables(expression);
		Set<String> expressions = new HashSet<>();
		variables.forEach(variable -> {
			expressions.add(removeExpressionTag(variable));
		});
		return retrieveVariablesFromExpressions(expressions);
	}

	public static Set<String> retrieveVariablesFromExpressions(List<String> expressions) {
		Set<String> expSet = new HashSet<>();
		expSet.addAll(expressions);
		return retrieveVariablesFromExpressions(expSet);
	}

	/**
	 * Unlike the List overload, strips the ${} tag from each entry before parsing.
	 */
	public static Set<String> retrieveVariablesFromParameters (List<String> expressions) {
		Set<String> expSet = new HashSet<>();
		expressions.forEach(variable -> {
			expSet.add(removeExpressionTag(variable));
		});
		return retrieveVariablesFromExpressions(expSet);
	}

	/**
	 * getVariables returns one list per variable path, and every segment is kept. For example,
	 * "Count + tac_aut_version" yields {"count"}, and a.b yields "a" and "b". A parse error
	 * becomes an InvalidExpressionException carrying the engine's message and detail.
	 */
	public static Set<String> retrieveVariablesFromExpressions(Set<String> expressions) {
		Set<String> variableSet = new HashSet<>();
		JexlEngine engine = getJexlEngine();
		for (String exp : expressions) {
			try {
				Set<List<String>> variables = engine.createScript(exp).getVariables();
				variables.forEach(variableList -> {
				Set<String> filteredSet = variableList.stream()
					.filter(variable -> !STD_PARAMS_IC.contains(variable.toLowerCase()))
					.map(String::toLowerCase)
					.collect(Collectors.toSet());

					variableSet.addAll(filteredSet);
				});
			}
			catch (JexlException e) {
				logger.error("Error retrieving variables from expression: {} (Error: {}, Info: {})",
					exp, e.getMessage(), e.getDetail(), e);
				throw new InvalidExpressionException(
					"The expression used is invalid: " + exp + " (Error: " + e.getMessage() + ", Info: " + e.getDetail() + ")", e);
			}
		}
		return variableSet;
	}

	/**
	 * One record per function call found by parseNode. isValid is set only when the function is
	 * known and its argument count is accepted. parseNode reports problems in its own errors list
	 * rather than in this record's field.
	 */
	public static class FunctionInfo {
		public String namespace;
		public String functionName;
		public List<Object> parameters;
		public List<String> errors;
		public boolean isValid = false;
		public boolean functionExists = false;
		public boolean argumentsCountMatch = false;
		public String expression = null;
		public int line = 0;
		public int column = 0;

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("<FunctionInfo:");
			if (namespace != null && namespace.length() > 0) {
				builder.append("namespace=").append(namespace).append(", ");
			}
			builder.append("functionName=").append(functionName)
					.append(", line=").append(line)
					.append(", column=").append(column)
					.append(", parameters=").append(parameters)
					.append(", isValid=").append(isValid);
			if (isValid == false) {
				builder.append(", functionExists=").append(functionExists)
						.append(", argumentsCountMatch=").append(argumentsCountMatch)
						.append(", expression=").append(expression);
			}
			if (errors != null && !errors.isEmpty()) {
				builder.append(", errors=").append(errors);
			}
			builder.append(">");
			return builder.toString();
		}
	}

	/**
	 * Marks an argument that is a bare variable name of at most 30 characters.
	 */
	public static class IdentifierParameter {
		String identifier;

		public String getIdentifier() {
			return identifier;
		}

		public void setIdentifier(String identifier) {
			this.identifier = identifier;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("<IdentifierParameter:").append(identifier).append(">");
			return builder.toString();
		}
	}

	/**
	 * Marks an argument that is neither a literal nor a plain identifier, for example a nested
	 * call, an array access or a + 1.
	 */
	public static class ComplexParameter {

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("<ComplexParameter>");
			return builder.toString();
		}
	}

	/**
	 * Parses without evaluating, using CustomEngine so that the syntax tree can be reached. Only
	 * the map's values are read, and every block of each value is walked. Parse errors are added
	 * to errors when a list is given and rethrown otherwise. Identifier names are collected into
	 * populateIdentifiersList when it is not null.
	 */
	public static List<FunctionInfo> extractFunctionAndIdentifiers(Map<String, String> inputMap, Set<String> populateIdentifiersList, List<String> errors) {
		CustomEngine jexlEngine = null;
		// The cast holds because JexlBuilder's setters return the same builder instance.
		CustomJexlBuilder b = (CustomJexlBuilder) new CustomJexlBuilder().arithmetic(new CustomExpressions(true));
		jexlEngine = b.create();

		List<FunctionInfo> functionList = new ArrayList<>();

		for (Map.Entry<String, String> entry : inputMap.entrySet()) {
			String expression = entry.getValue();
			List<String> exParts = getExpressionParts(expression);
			for (String expr : exParts) {
				try {
					// Relies on CustomEngine producing CustomScript, which exposes the parsed
					// root.
					CustomScript script = (CustomScript) jexlEngine.createScript(expr);
					SimpleNode root = script.getCustomscript();

					parseNode(expr, root, functionList, populateIdentifiersList, errors);
				}
				catch (JexlException.Parsing e) {
					if (errors != null) {
						errors.add("Error parsing expression: " + expr);
					}
					else {
						throw e;
					}
				}
			}
		}
		return functionList;
	}

	/**
	 * Walks the tree recursively. Child 0 of a function node holds the name and namespace, and
	 * child 1 holds the arguments. For example, take counts {1, 3} where 3 is also a varargs
	 * count: one argument matches exactly, five pass because 5 >= 3, and two are rejected.
	 */
	private static void parseNode(String expression, SimpleNode node, List<FunctionInfo> functionList, Set<String> populateIdentifiersList, List<String> errors) {
		if (node instanceof ASTFunctionNode) {
			ASTFunctionNode functionNode = (ASTFunctionNode) node;
			String functionName = ((ASTIdentifier) functionNode.jjtGetChild(0)).getName();
			String namespace = ((ASTIdentifier) functionNode.jjtGetChild(0)).getNamespace();
			List<Object> parameterList = new ArrayList<>();

			FunctionInfo fi = new FunctionInfo();
			fi.expression = expression;
			fi.line = functionNode.getLine();
			fi.column = functionNode.getColumn() - functionName.length();
			fi.namespace = namespace;
			fi.functionName = functionName;
			fi.parameters = parameterList;
			functionList.add(fi);

			SimpleNode childNodes = (SimpleNode) functionNode.jjtGetChild(1);
			int numArguments = childNodes.jjtGetNumChildren();
			// Built the same way as in gatherSupportedFunctions so the two keys match.
			String fnNameKey = (namespace == null ? "" : (namespace + ":")) + functionName;
			if (validFunctions.containsKey(fnNameKey)) {
				fi.functionExists = true;
				Set<Integer> numArgsList = validFunctions.get(fnNameKey);
				if (numArgsList.contains(numArguments)) {
					fi.isValid = true;
				}
				else if (varArgsFunctions.containsKey(fnNameKey)) {
					Set<Integer> numVarArgsList = varArgsFunctions.get(fnNameKey);
					for (Integer numVarArgs : numVarArgsList) {
						if (numArguments >= numVarArgs) {
							fi.isValid = true;
							break;
						}
					}
				}
				if (fi.isValid == false && errors != null) {
					errors.add("Function error: Function '" + fnNameKey + "' (" + fi.line
							+ ":" + fi.column + ") arguments count doesn't match in expression: " + expression);
				}
			}
			else if (errors != null) {
				errors.add("Function error: Function '" + fnNameKey + "' (" + fi.line
						+ ":" + fi.column + ") is not recognized in expression: " + expression);
			}

			// Literals are stored as their values and short identifiers as IdentifierParameter.
			// Anything else becomes a ComplexParameter and is walked, so calls and names nested
			// inside arguments are recorded too.
			for (int j = 0; j < numArguments; j++) {
				SimpleNode childNode = (SimpleNode) childNodes.jjtGetChild(j);
				if (childNode instanceof ASTNumberLiteral) {
					ASTNumberLiteral literal = (ASTNumberLiteral) childNode;
					parameterList.add(literal.getLiteral());
				}
				else if (childNode instanceof JexlNode.Constant) {
					JexlNode.Constant cnst = (JexlNode.Constant) childNode;
					parameterList.add(cnst.getLiteral());
				}
				else if (childNode instanceof ASTIdentifier) {
					ASTIdentifier identifier = (ASTIdentifier) childNode;
					IdentifierParameter idParam = new IdentifierParameter();

					// Names longer than 30 characters are stored as plain strings, are left out of
					// the identifier set, and add an error when a list is given.
					if (identifier != null && (identifier.getName() != null && identifier.getName().length() <= 30)) {
						idParam.identifier = identifier.getName();
						parameterList.add(idParam);
						if (populateIdentifiersList != null) {
							populateIdentifiersList.add(identifier.getName());
						}
					}
					else if (identifier != null && (identifier.getName() != null && identifier.getName().length() > 30)) {
						parameterList.add(identifier.getName());
						if (errors != null) {
							errors.add("Parameter name size reached max limit (30 characters).");
						}
					}
				}
				else if (childNode instanceof ASTStringLiteral) {
					ASTStringLiteral stringLiteral = (ASTStringLiteral) childNode;
					parameterList.add(stringLiteral.getLiteral());
				}
				else if (childNode instanceof ASTArrayAccess) {
					parameterList.add(new ComplexParameter());
					parseNode(expression, childNode, functionList, populateIdentifiersList, errors);
				}
				else if (childNode instanceof ASTFunctionNode || childNode instanceof ASTEmptyFunction) {
					parameterList.add(new ComplexParameter());
					parseNode(expression, childNode, functionList, populateIdentifiersList, errors);
				}
				else {
					parameterList.add(new ComplexParameter());
					if (childNode.jjtGetNumChildren() > 0) {
						for (int k = 0; k < childNode.jjtGetNumChildren(); k++) {
							parseNode(expression, childNode.jjtGetChild(k), functionList, populateIdentifiersList, errors);
						}
					}
				}
			}
		}
		else if (node instanceof ASTIdentifier) {
			// Identifiers outside function arguments follow the same 30-character rule.
			ASTIdentifier identifier = (ASTIdentifier) node;
			if (populateIdentifiersList != null && (identifier != null && identifier.getName() != null
					&& identifier.getName().length() <= 30)) {
				populateIdentifiersList.add(identifier.getName());
			}
			else if (identifier != null && (identifier.getName() != null && identifier.getName().length() > 30)) {
				if (errors != null) {
					errors.add("Parameter name size reached max limit (30 characters).");
				}
			}
		}
		else if (node.jjtGetNumChildren() > 0) {
			for (int j = 0; j < node.jjtGetNumChildren(); j++) {
				SimpleNode childNode = (SimpleNode) node.jjtGetChild(j);
				parseNode(expression, childNode, functionList, populateIdentifiersList, errors);
			}
		}
	}

	/**
	 * Repeats Engine's script creation steps but returns CustomScript, so the parsed tree stays
	 * reachable.
	 */
	static class CustomEngine extends Engine {

		/**
		 * Creates an engine from the given builder.
		 *
		 * @param builder the engine configuration
		 */
		public CustomEngine(JexlBuilder builder) {
			super(builder);
		}

		@Override
		public Script createScript(final JexlFeatures features, final JexlInfo info, final String scriptText, final String... names) {
			if (scriptText == null) {
				throw new NullPointerException("source is null");
			}
			final String source = trimSource(scriptText);
			// A scope is created only when parameter names are given, and null features fall back
			// to the engine's scriptFeatures.
			final Scope scope = names == null || names.length == 0 ? null : new Scope(null, names);
			JexlFeatures ftrs = features == null ? scriptFeatures : features;
			final ASTJexlScript tree = parse(info, ftrs, source, scope);
			return new CustomScript(this, source, tree);
		}
	}

	static class CustomScript extends Script {

		protected CustomScript(Engine engine, String expr, ASTJexlScript ref) {
			super(engine, expr, ref);
		}

		/**
		 * Exposes the protected root node of the parsed script.
		 */
		public ASTJexlScript getCustomscript() {
			return getScript();
		}
	}

	/**
	 * Makes create() return CustomEngine, whose scripts are CustomScript instances.
	 */
	static class CustomJexlBuilder extends JexlBuilder {

		@Override
		public CustomEngine create() {
			return new CustomEngine(this);
		}
	}

}
