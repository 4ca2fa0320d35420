/*
 * Scans a JSON request or response template line by line for ${...} placeholders and
 * <tac:container>/<tac:if> tags. fixQuotes first quotes bare placeholders so that simple regexes
 * can match each line, and only the first attribute on a line is read. getValues records each
 * placeholder's JSON path and transaction into pathMap, and adds a TransactionData for each new
 * container to transList. getRequestObj instead builds a tree of text, condition and container
 * nodes. Both keep stacks of open scopes that closing lines pop.
 */
package com.syvira.tac.common.util;

import com.syvira.tac.common.dto.ApiConditionObject;
import com.syvira.tac.common.dto.ApiContainerObject;
import com.syvira.tac.common.dto.ApiRequestObj;
import com.syvira.tac.common.dto.ApiTextObject;
import com.syvira.tac.common.dto.ApiVariableDto;
import com.syvira.tac.common.dto.TransactionData;
import com.syvira.tac.common.enums.AttributeDataType;
import com.syvira.tac.common.enums.BasicFieldType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiJsonContentUtil {
	private static final Logger logger = LoggerFactory.getLogger(ApiJsonContentUtil.class);

	/**
	 * Keeps the current JSON path (path with keyedBraces) and the current container scope (mapKey
	 * with mapKeyStack). It also keeps the id each container item name maps to (transIds) and the
	 * names already recorded per prefix (splittedTransMap), which numbers new entries and drops
	 * repeats.
	 */
	public static void getValues(String jsonContent, Map<String, List<ApiVariableDto>> pathMap,
			BasicFieldType position, boolean isRequest, int referenceId, int projectId, int transactionId, List<TransactionData> transList,int seqNo) {
		// For example "id": ${order.id}, becomes "id": "${order.id}", so the attribute regex
		// below, which needs a quoted value or a bracketed list, can see it.
		String fixedJsonContent = fixQuotes(jsonContent, false);
		Map<String, Integer> transIds = new HashMap<String, Integer>();
		int nestedTransId = 0;
		int mainTransactionId = transactionId;
		int number = 0;
		String[] allJson = fixedJsonContent.split("\n");
		String mapKey = "";
		// Enclosing scopes, restored by </tac:container>.
		Stack<String> mapKeyStack = new Stack<>();
		// The empty key stands for the top-level scope and resolves to the caller's transactionId.
		transIds.put(mapKey, transactionId);
		Map<String, List<String>> splittedTransMap = new HashMap<String, List<String>>();
		String path = "$";
		// Whether each open brace line added a path segment.
		Stack<Boolean> keyedBraces = new Stack<>();
		for (String json : allJson) {
			String format = null;
			AttributeDataType type = null;
			String enumString = null;
			List<String> enums = new ArrayList<>();
			// Tag lines skip this branch. Only the container tags are handled, in the branches
			// below.
			if (!json.contains("<tac:if") && !json.contains("<tac:container") && !json.contains("</tac:container>")
					&& !json.contains("</tac:if")) {
				// Captures the first "key": "value" or "key": [...] pair; a line opening an object
				// falls to the else branch.
				Pattern pat = Pattern.compile("\"(.*?)\"\\s*:\\s*(\".*?\"|\\[.*?\\])");
				Matcher mat = pat.matcher(json);
				if (mat.find()) {
					String attributeKey = mat.group(1);
					String attributeValue = mat.group(2);
					String jsonPath = path + "." + attributeKey;
					List<String> splittedTransMapValues = null;
					List<String> extAttrValues = VariableUtils.extractVariableNames(attributeValue);
					for (String attrValue : extAttrValues) {
						// Options follow the name after semicolons, so
						// order.date;format:dd-MM-yyyy sets format to dd-MM-yyyy and leaves
						// attrValue as order.date; options keep their value for the rest of the
						// line.
						if (attrValue.contains(";")) {
							String[] split = attrValue.split(";");
							for (String part : split) {
								String trimmedPart = part.trim();
								if (trimmedPart.startsWith("format:")) {
									int startIndex = trimmedPart.indexOf("format:") + "format:".length();
									format = trimmedPart.substring(startIndex);
								} else if (trimmedPart.startsWith("type:")) {
									int startIndex = trimmedPart.indexOf("type:") + "type:".length();
									type = AttributeDataType.fromCode(trimmedPart.substring(startIndex));
								} else if (trimmedPart.startsWith("enum:")) {
									int startIndex = trimmedPart.indexOf("enum:") + "enum:".length();
									enumString = trimmedPart.substring(startIndex);
									// Quotes each alphanumeric run so [A,B] becomes ["A","B"]
									// before parsing; a failure is logged and leaves enums empty.
									String formattedInput = enumString.replaceAll("([a-zA-Z0-9]+)", "\"$1\"");
									try {
										enums = ListUtility.getListOfValues(formattedInput.trim());
									} catch (Exception e) {
										logger.info("Exception Occured while process the enum variables:{}",e);
									}
								} else {
									attrValue = trimmedPart;
								}
							}
						}
						// A dotted name such as line.qty belongs to the scope named by its first
						// segment. It takes the id stored for item line, or the main id if there
						// is none, and seqNo is one more than the names already under line. A
						// repeat under the same prefix is skipped.
						if (attrValue.contains(".")) {
							String[] splitStr = attrValue.split("\\.");
							splittedTransMapValues = splittedTransMap.get(splitStr[0]);
							transactionId = transIds.getOrDefault(splitStr[0], mainTransactionId);
							 seqNo = splittedTransMapValues == null ? 1 : splittedTransMapValues.size() + 1;
							if (splittedTransMapValues != null
									&& splittedTransMapValues.stream().anyMatch(attrValue::equals)) {
								continue;
							}
							addVariablePaths(pathMap, position, isRequest, referenceId, jsonPath, attrValue,
									transactionId, 0, seqNo, format, type, enums);
							splittedTransMap.computeIfAbsent(splitStr[0], k -> new ArrayList<>()).add(attrValue);

						} else {
							// Undotted names go to the top-level transaction; a name already
							// recorded under any prefix, container names included, is skipped.
							transactionId = transIds.get("");
							String key = "";
							splittedTransMapValues = splittedTransMap.get(key);
							seqNo = (splittedTransMap.isEmpty() && splittedTransMapValues == null) ? 1
									: splittedTransMapValues.size() + 1;
							if (splittedTransMap.values().stream().flatMap(Collection::stream)
									.anyMatch(attrValue::equals)) {
								continue;
							}
							addVariablePaths(pathMap, position, isRequest, referenceId, jsonPath, attrValue,
									transactionId, 0, seqNo, format, type, enums);
							splittedTransMap.computeIfAbsent(key, k -> new ArrayList<>()).add(attrValue);
						}
					}
				} else {
					// No pair matched, so the line is structure: "address": { extends path to
					// $.address, and a bare { is tracked without a segment so its } leaves path
					// alone.
					Pattern pattern = Pattern.compile("\"(.*?)\"\\s*:\\s*\\{\\s*.*");
					Matcher matcher = pattern.matcher(json.trim());
					if (json.trim().contains("{") && matcher.find()) {
						String key = matcher.group(1);
						path = path + "." + key;
						keyedBraces.push(true);
					} else if (json.contains("{")) {
						keyedBraces.push(false);
					} else if (json.contains("}")) {
						// A closing-brace line drops the last path segment if its opening line added
						// one; at $ it is ignored.
						boolean keyed = keyedBraces.isEmpty() || keyedBraces.pop();
						if (keyed && !path.equals("$"))
							path = path.substring(0, path.lastIndexOf("."));
					}
				}
			} else if (json.contains("<tac:container")) {
				// Saving the enclosing scope lets </tac:container> restore it, even for nested
				// containers.
				mapKeyStack.push(mapKey);
				// Needs name before item, as in <tac:container name="orders.lines" item="line">; a
				// tag with item first matches nothing here.
				Pattern pattern = Pattern.compile(".*name=\"(?<name>.*)\".*item=\"(?<item>.*)\"");
				Matcher matcher = pattern.matcher(json);
				if (matcher.find()) {
					String attributeKey = matcher.group("item");
					String attributeValue = matcher.group("name");
					List<String> splittedTransMapValues = splittedTransMap.get(mapKey);
					int seq = splittedTransMapValues == null ? 1 : splittedTransMapValues.size() + 1;
					transactionId = transIds.get(mapKey);
					// The container name is counted in its parent scope, sharing that scope's seq
					// numbering and blocking an equal variable name later.
					splittedTransMap.computeIfAbsent(mapKey, k -> new ArrayList<>()).add(attributeValue);
					// The item stays the current scope until </tac:container> restores mapKey.
					mapKey = matcher.group("item");
					TransactionData trans = new TransactionData();
					trans.setTransactionType(2);
					trans.setProjectId(projectId);
					trans.setEntryInd(false);
					trans.setProjectLevelInd(false);
					String[] transNames = null;
					if (attributeValue.contains(".")) {
						transNames = attributeValue.split("\\.");
						// For orders.lines the transaction is named lines and its parent is the id
						// stored for the singular item name order, which exists only if an
						// enclosing container used item="order".
						trans.setTransactionName(transNames[1]);
						trans.setParentTransId(transIds.get(convertToSingular(transNames[0])));
					} else {
						trans.setTransactionName(attributeValue);
					}
					// Each container tag takes the next negative id, -1 then -2 and so on, whether
					// or not it is added.
					number = decrementNumber(number);
					nestedTransId = number;
					trans.setTransactionId(nestedTransId);
					// A container is added once per transaction name and parent id; only then is
					// its path recorded and its item mapped to the new id, so its dotted variables
					// resolve to it.
					if (!transList.contains(trans)
							&& !transList.stream().anyMatch(s -> s.getTransactionName().equals(trans.getTransactionName())
									&& s.getParentTransId() == trans.getParentTransId())) {
						transList.add(trans);
						addVariablePaths(pathMap, BasicFieldType.TRANSACTION, isRequest, referenceId, attributeKey,
								attributeValue, transactionId, nestedTransId, seq, format, type, enums);
						transactionId = nestedTransId;
						transIds.put(mapKey, transactionId);
					}

				}
			} else if (json.contains("</tac:container>")) {
				if (!mapKeyStack.isEmpty())
					mapKey = mapKeyStack.pop();
			}
		}
	}

	/**
	 * Works on the suffix only: categories gives category, orders gives order, and a word without
	 * a trailing s comes back unchanged.
	 */
	public static String convertToSingular(String plural) {
		if (plural.endsWith("ies")) {
			return plural.substring(0, plural.length() - 3) + "y";
		} else if (plural.endsWith("s")) {
			return plural.substring(0, plural.length() - 1);
		} else {
			return plural;
		}
	}

	/**
	 * Builds a tree in which objectStack holds the open nodes, and each new node joins the top
	 * node's children or, with nothing open, the returned list. The two delete stacks remember
	 * keyed object and array openers so that closing lines can take the latest one off
	 * objectStack.
	 */
	public static List<ApiRequestObj> getRequestObj(String jsonContent) {
		List<ApiRequestObj> req = new ArrayList<>();
		Stack<ApiRequestObj> objectStack = new Stack<>();
		Stack<ApiTextObject> deleteObjectStack = new Stack<>();
		Stack<ApiTextObject> deleteArrayStack = new Stack<>();
		String fixedJsonContent = fixQuotes(jsonContent, false);
		String[] allJson = fixedJsonContent.split("\n");
		for (String json : allJson) {
			if (json.contains("<tac:if")) {
				Pattern pattern = Pattern.compile(".*condition=\"(?<condition>.*)\"");
				Matcher matcher = pattern.matcher(json);
				if (matcher.find()) {
					ApiConditionObject cond = new ApiConditionObject(matcher.group("condition"));
					if (!objectStack.isEmpty())
						objectStack.peek().addText(cond);
					else
						req.add(cond);
					// Pushed so that the lines up to </tac:if> nest under the condition.
					objectStack.push(cond);
				}
			} else if (json.contains("</tac:if>")) {
				if (!objectStack.isEmpty())
					objectStack.pop();
			} else if (json.contains("<tac:container")) {
				Pattern pattern = Pattern.compile(".*name=\"(?<name>.*)\".*item=\"(?<item>.*)\"");
				// Both attribute orders are accepted here, unlike in getValues.
				Pattern pattern2 = Pattern.compile(".*item=\"(?<item>.*)\".*name=\"(?<name>.*)\"");
				Matcher matcher = pattern.matcher(json);
				Matcher matcher2 = pattern2.matcher(json);
				if (matcher.find()) {
					addApiContainerFields(req, objectStack, matcher);
				} else if (matcher2.find()) {
					addApiContainerFields(req, objectStack, matcher2);
				}
			} else if (json.contains("</tac:container>")) {
				if (!objectStack.isEmpty())
					objectStack.pop();
			} else {
				// Matches a keyed scalar, a complete list, or a keyed line opening an object or
				// array; the matched text, such as "name": "x", becomes the node.
				String regex = "\"(.*?)\"\\s*:\\s*(\".*?\"|\\{|\\[.*?\\]|\\[)";
				Pattern pat = Pattern.compile(regex);
				Matcher mat = pat.matcher(json);
				if (mat.find()) {
					ApiTextObject text = new ApiTextObject(mat.group());
					Pattern pattern = Pattern.compile("\"(.*?)\"\\s*:\\s*(\".*?\"|\\[.*?\\])");
					Matcher matcher = pattern.matcher(json);
					// Without a complete scalar or list the line is an opener such as "items": [,
					// so it becomes the parent of the lines that follow.
					if (!matcher.find()) {
						if (json.contains("{")) {
							deleteObjectStack.add(text);
						} else if (json.contains("[")) {
							deleteArrayStack.add(text);
						}
						if (!objectStack.isEmpty()) {
							objectStack.peek().addText(text);
						} else {
							req.add(text);
						}
						objectStack.push(text);
					} else {
						if (!objectStack.isEmpty())
							objectStack.peek().addText(text);
						else
							req.add(text);
					}
				} else if (!objectStack.isEmpty()) {
					// A closing line removes the latest recorded opener of its kind from
					// objectStack by equality, wherever that opener sits in the stack.
					if (json.contains("}") && !deleteObjectStack.isEmpty()) {
						removeApiTextObject(objectStack, deleteObjectStack.peek());
						deleteObjectStack.remove(deleteObjectStack.peek());
					} else if (json.contains("]") && !deleteArrayStack.isEmpty()) {
						removeApiTextObject(objectStack, deleteArrayStack.peek());
						deleteArrayStack.remove(deleteArrayStack.peek());
					}
				}
			}
		}
		return req;
	}

	/**
	 * Removes every element equal to target, so on a Stack it can take an entry from the middle,
	 * not just the top.
	 */
	public static void removeApiTextObject(List<ApiRequestObj> list, ApiTextObject target) {
		list.removeIf(a -> a.equals(target));
	}

	private static void addApiContainerFields(List<ApiRequestObj> req, Stack<ApiRequestObj> objectStack,
			Matcher matcher) {
		ApiContainerObject container = new ApiContainerObject(matcher.group("name"), matcher.group("item"));
		// A text node on top of objectStack is usually the array opener for this container.
		ApiTextObject apiTextObject = objectStack.isEmpty() || !(objectStack.peek() instanceof ApiTextObject) ? null
				: (ApiTextObject) objectStack.peek();
		// Takes the first word of the opener's text, for example "items" from "items": [, and
		// compares it without quotes to the container name.
		Pattern pattern = Pattern.compile("\"?\\b[a-zA-Z0-9 ]+\\b\"?");
		Matcher matcher2 = pattern.matcher(apiTextObject == null ? "" : apiTextObject.getText());
		if (matcher2.find()) {
			String text = matcher2.group();
			// On a match the container replaces the array opener: the opener is popped and deleted
			// from its parent's child list, picked by the parent's node type, or from req at the
			// top level.
			if (container.getContainerName().equals(text.replace("\"", ""))) {
				objectStack.pop();
				// The opener sits in its parent's children, or at the top level without a parent.
				ApiRequestObj parent = objectStack.isEmpty() ? null : objectStack.peek();
				removeApiTextObject(parent instanceof ApiTextObject ? ((ApiTextObject) parent).getTextObj()
						: parent instanceof ApiContainerObject ? ((ApiContainerObject) parent).getTexts()
								: parent instanceof ApiConditionObject ? ((ApiConditionObject) parent).getTexts() : req,
						apiTextObject);
			}
		}
		if (!objectStack.isEmpty())
			objectStack.peek().addText(container);
		else
			req.add(container);
		objectStack.push(container);
	}

	/**
	 * Gives the next temporary container id; from 0 it returns -1.
	 */
	public static int decrementNumber(int number) {
		return number - 1;
	}

	/**
	 * Groups entries by variable name, creating the list on first use, so a name used at several
	 * paths gets one ApiVariableDto per call.
	 */
	public static void addVariablePaths(Map<String, List<ApiVariableDto>> pathMap, BasicFieldType position,
			boolean isRequest, int referenceId, String path, String asText, int transactionId, int nestedTransId,
			int seqNo, String format, AttributeDataType type, List<String> enums) {
		List<ApiVariableDto> varPaths = pathMap.get(asText);
		String fullText = "${" + asText + "}";
		if (varPaths == null)
			pathMap.put(asText, varPaths = new ArrayList<ApiVariableDto>());
		// The nested id is kept only for TRANSACTION entries; other positions store 0.
		ApiVariableDto dto = new ApiVariableDto(position, asText, path, isRequest, fullText, referenceId, transactionId,
				position.equals(BasicFieldType.TRANSACTION) ? nestedTransId : 0, seqNo, true, format, type, enums);
		varPaths.add(dto);
	}

	/**
	 * Wraps or replaces ${...} placeholders not already next to a quote. Without forValidJson a
	 * placeholder inside a quoted string is kept. On any exception it logs
	 * and returns the input unchanged.
	 */
	public static String fixQuotes(String requestbody, boolean forValidJson) {
		try {
			String searchValue = null;
			String replaceValue = null;
			String replacement;
			String sampleData = null;
			String properVarName = null;
			// The lookarounds skip placeholders that a double quote or apostrophe already touches
			// on either side, such as "${x}" or '${x}'.
			String regex = "(?<!['\"])(\\$\\{[^}]+\\})(?!['\"])";
			// Matching runs on the trimmed body, so the result is trimmed too, except when an
			// exception returns the input.
			Matcher m = Pattern.compile(regex).matcher(requestbody.trim());
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				if (m.group() != null) {
					searchValue = m.group();
					replaceValue = null;
					// In "msg": "Hi ${name} today" the placeholder touches no quote but lies
					// inside one, so it is kept as is.
					if (!forValidJson && isInsideQuotes(requestbody.trim(), m.start())) {
						m.appendReplacement(sb, Matcher.quoteReplacement(searchValue));
						continue;
					}
					if (forValidJson) {
						sampleData = null;
						if (searchValue.contains("|")) {
							List<String> vars = VariableUtils.extractVariableNames(searchValue);
							// The text after a sampledata: option, matched in any case and 11
							// characters long, replaces the placeholder: ${age|sampledata:42}
							// becomes bare 42, and without the option it becomes 0.
							String options[] = vars.get(0).split("\\|");
							for (String option : options) {
								if (option.toLowerCase().startsWith("sampledata:"))
									sampleData = option.substring(11);
							}
						}
						replaceValue = sampleData == null ? "0" : sampleData;
					} else {
						properVarName = null;
						if (searchValue.contains("|")) {
							List<String> vars = VariableUtils.extractVariableNames(searchValue);
							String options[] = vars.get(0).split("\\|");
							// Options are dropped and the name is quoted, so ${age|sampledata:42}
							// becomes "${age}".
							properVarName = "${" + options[0] + "}";
						}
						if (properVarName == null)
							properVarName = searchValue;
						// The $ is escaped because appendReplacement would otherwise read ${...}
						// as a group reference.
						replaceValue = "\"" + properVarName.replace("$", "\\$") + "\"";
					}
					replacement = replaceValue;
					m.appendReplacement(sb, replacement);
				}
			}
			m.appendTail(sb);
			requestbody = sb.toString();
		} catch (Exception e) {
			logger.error("Error",e);
		}
		return requestbody;
	}

	private static boolean isInsideQuotes(String text, int index) {
		// Counts unescaped double quotes from the start of index's line, so an odd count means
		// inside a string and earlier lines are ignored; at index 0 lastIndexOf gives -1 and the
		// scan starts at 0.
		int lineStart = text.lastIndexOf('\n', index - 1) + 1;
		boolean inside = false;
		for (int i = lineStart; i < index; i++) {
			if (text.charAt(i) == '"' && (i == 0 || text.charAt(i - 1) != '\\'))
				inside = !inside;
		}
		return inside;
	}
}
