/*
 * Keeps one static registry of Action instances, keyed first by TransactionTechnology and then by
 * an action-type name. Action beans fill it from afterPropertiesSet through one of the
 * addActionType overloads. The getAction overloads look up the enum constant's name and fall back
 * to the GENERIC-ACTION entry of the same technology. Since the map is static, every ActionManager
 * instance sees the same registrations.
 */
package com.syvira.tac.common.actions;

import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.TransactionTechnology;
import com.syvira.tac.common.enums.ValidationType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Action Manager to execute the corresponding actions based on given technology
 * and action type
 */
@Component
public class ActionManager {

	/**
	 * Map which holds TransactionTechnology(MQ, REST, Database ... ), Action type
	 */
	private static Map<TransactionTechnology, Map<String, Action>> actionMap = new HashMap<TransactionTechnology, Map<String, Action>>();
	protected static final Logger logger = LoggerFactory.getLogger(ActionManager.class);

	/**
	 * Looks up actionType.name() in the technology's map, so CACHERESETACTION resolves to the key
	 * "CACHERESETACTION". When that key is absent it returns the GENERIC-ACTION entry instead, or
	 * null if no generic action was registered for that technology.
	 */
	public Action getAction(TransactionTechnology transactionTechnology, ActionTypes actionType) {
		Map<String, Action> techActionMap = getActionMapForTech(transactionTechnology);
		Action ret = techActionMap.get(actionType.name());
		if (ret == null) {
			logger.info(
					"Unable to find action for {} technology and action type = {}. Defaulting to Generic Action.",
					transactionTechnology, actionType);
			ret = techActionMap.get(GENERIC_ACTION);
		}
		return ret;
	}

	/**
	 * Uses the same lookup keyed by the ValidationType constant's name, so a ValidationType and an
	 * ActionTypes constant with equal names resolve to the same entry.
	 */
	public Action getAction(TransactionTechnology transactionTechnology, ValidationType actionType) {
		Map<String, Action> techActionMap = getActionMapForTech(transactionTechnology);
		Action ret = techActionMap.get(actionType.name());
		if (ret == null) {
			logger.info(
					"Unable to find action for {} technology and action type = {}. Defaulting to Generic Action.",
					transactionTechnology, actionType);
			ret = techActionMap.get(GENERIC_ACTION);
		}
		return ret;
	}

	/**
	 * Creates an empty inner map on first use, so this never returns null; a lookup for an
	 * unregistered technology leaves an empty entry behind.
	 */
	private static Map<String, Action> getActionMapForTech(TransactionTechnology transTechnology) {

		if (!actionMap.containsKey(transTechnology)) {
			actionMap.put(transTechnology, new HashMap<String, Action>());
		}
		return actionMap.get(transTechnology);

	}

	public static final String GENERIC_ACTION = "GENERIC-ACTION";

	/**
	 * Map action to technology, action class
	 *
	 * @param transactionTechnology
	 * @param actionType
	 * @param action
	 */
	public static void addActionType(TransactionTechnology transactionTechnology, String actionType, Action action) {
		Map<String, Action> techActionMap = getActionMapForTech(transactionTechnology);
		// A second registration under the same technology and name replaces the first.
		techActionMap.put(actionType, action);
		logger.info("Adding new action '{}' for {} technology and action type = {}", action.getClass().getName(),
				transactionTechnology, actionType);
	}

	public static void addActionType(ActionTypes actionType, Action action) {
		// The same instance is registered under every technology the type supports. An empty list
		// registers nothing.
		List<TransactionTechnology> technologies = actionType.getSupportedTechnologies();
		for (TransactionTechnology tech : technologies) {
			ActionManager.addActionType(tech, actionType.name(), action);
		}
	}

	public static void addActionType(TransactionTechnology transactionTechnology, ActionTypes actionType, Action action) {
		ActionManager.addActionType(transactionTechnology, actionType.name(), action);
	}
}
