/*
 * Lists the validation and action kinds a transaction step can use, each with an integer database
 * key, a display label and the transaction technologies it applies to. Two maps built when the
 * enum loads resolve a constant from its lowercased label or from its key. The DatabaseEnumType
 * methods store and read back that integer key.
 */
package com.syvira.tac.common.enums;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ValidationType ENUM.
 * 
 * 
 */
public enum ValidationType implements DatabaseEnumType<ValidationType, Integer> {
	/**
	 * Keys are not in declaration order and skip 2, 7 to 13 and 15; DQVACTIONS uses 4 and
	 * EXISTENCE 34, so a key cannot be derived from ordinal().
	 */
	ERRORMESSAGE(0, "ERROR MESSAGE", new TransactionTechnology[] {TransactionTechnology.WEB, TransactionTechnology.API}),
	CONTENT(1, "CONTENT",  new TransactionTechnology[] {TransactionTechnology.WEB, TransactionTechnology.API}), 
	RESPONSE_TIME(3, "RESPONSE TIME", new TransactionTechnology[] {TransactionTechnology.API}), 
	EDITABILITY(5, "EDITABILITY", new TransactionTechnology[] {TransactionTechnology.WEB}), 
	EXISTENCE(34,"EXISTENCE", new TransactionTechnology[] {TransactionTechnology.WEB}), 
	VISIBILITY(6, "VISIBILITY", new TransactionTechnology[] {TransactionTechnology.WEB}), 
	CONTENT_TYPE(14, "CONTENT TYPE", new TransactionTechnology[] {TransactionTechnology.API}),
	DETERMINELANGUAGE(16, "DETERMINE LANGUAGE", new TransactionTechnology[] {TransactionTechnology.WEB, TransactionTechnology.API}), 
	SWITCHTOCONTEXT(17, "SWITCH TO CONTEXT", new TransactionTechnology[] {TransactionTechnology.WEB}), 
	RETURNFROMCONTEXT(18, "RETURN FROM CONTEXT", new TransactionTechnology[] {TransactionTechnology.WEB}), 
	CHECKPOINTPERFORMANCE(19, "CHECKPOINT PERFORMANCE", new TransactionTechnology[] {TransactionTechnology.WEB}), 
	FILEDOWNLOAD(20, "FILE DOWNLOAD", new TransactionTechnology[] {TransactionTechnology.WEB}), 
	WAIT(21,"WAIT", new TransactionTechnology[] {TransactionTechnology.WEB}), 
	KEYBOARDMOUSE(22,"KEYBOARD / MOUSE ACTIONS", new TransactionTechnology[] {TransactionTechnology.WEB}), 
	PROCESSATTRIBUTES(23,"PROCESS ATTRIBUTE", new TransactionTechnology[] {TransactionTechnology.WEB}), 
    DIALOGACTIONS(24,"DIALOG ACTIONS", new TransactionTechnology[] {TransactionTechnology.WEB}),
    CACHERESETACTION(25, "CACHE RESET ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),
    SYNCBROWSERACTION(26, "SYNC BROWSER ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),
    HTTPTRIGGERTESTRUN(27, "HTTP TRIGGER TEST RUN", new TransactionTechnology[] {TransactionTechnology.WEB}),
    REPEATACTION(28, "REPEAT ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),
    SETPARAMETERACTION(29, "SET PARAMETER ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),
    RUNAPROGRAMACTION(30, "RUN A PROGRAM ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),
    USERINPUTACTION(31, "USER INPUT ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),
    EXPORTPARAMETERACTION(32, "EXPORT PARAMETER ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),
    IMPORTPARAMETERACTION(33, "IMPORT PARAMETER ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),
    DQVACTIONS(4, "DQV ACTION", new TransactionTechnology[] {TransactionTechnology.WEB}),
	ENDTESTEXECUTIONACTION(35, "END TEST EXECUTION ACTION", new TransactionTechnology[] {TransactionTechnology.WEB});

	private int dbKey;
	private String validationType;
	private List<TransactionTechnology> technologies;
	/**
	 * Keyed by the lowercased label, such as "error message", not by the constant name.
	 */
	private static Map<String, ValidationType> cachedDataMap = new HashMap<String, ValidationType>();
	/**
	 * Each key must be unique, since a repeated key would leave only the later constant in this
	 * map.
	 */
	private static Map<Integer, ValidationType> cachedDbKeyMap = new HashMap<Integer, ValidationType>();

	static {
		for (final ValidationType obj : values()) {
			cachedDataMap.put(obj.validationType.toLowerCase(), obj);
			cachedDbKeyMap.put(obj.getDbKey(), obj);
		}
	}

	private ValidationType(final int dbKey, final String validationType,  final TransactionTechnology[] technolgies) {
		this.dbKey = dbKey;
		this.validationType = validationType;
		// Arrays.asList gives a fixed-size list backed by the array, so callers of
		// getSupportedTechnologies cannot add or remove entries.
		this.technologies = Arrays.asList(technolgies);
	}

	public int getDbKey() {
		return dbKey;
	}
	
	public List<TransactionTechnology> getSupportedTechnologies() {
		return technologies;
	}
	
	/**
	 * RESPONSE_TIME supports only API, so passing WEB gives false.
	 */
	public boolean supports(final TransactionTechnology tech) {
		return this.technologies.contains(tech);
	}

	/***
	 * gets the type of validation
	 * 
	 * @return validation type.
	 */
	public String getValidationType() {
		return validationType;
	}

	/**
	 * Matches the exact constant name first, case-sensitively, then falls back to the label
	 * ignoring case: "CONTENT_TYPE" and "content type" both give CONTENT_TYPE, while
	 * "content_type" gives null.
	 */
	public static ValidationType getValidationType(final String validationType) {
		ValidationType ret = null;
		if (validationType != null) {
			try {
				ret = valueOf(validationType);
			} catch (Exception e) {
				ret = cachedDataMap.get(validationType.toLowerCase());
			}
		}
		return ret;
	}

	/**
	 * Returns null for a key no constant uses, such as 2.
	 */
	public static ValidationType getValidationType(final int validationtype) {
		return cachedDbKeyMap.get(validationtype);
	}

	@Override
	public Integer getDBKey() {
		return dbKey;
	}

	@Override
	public ValidationType find(Integer validationTypeId) {
		// Null gives null instead of failing when unboxing.
		if (validationTypeId == null) {
			return null;
		}
		return getValidationType(validationTypeId.intValue());
	}
}
