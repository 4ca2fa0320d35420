package com.syvira.tac.common.actions;

import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.TransactionTechnology;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.util.EncryptUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for actions that collect values into a parameter map while they run. By default an action
 * is registered as GENERIC-ACTION for both WEB and API; subclasses may register differently.
 */
public abstract class GenericActions extends Action {

    public void afterPropertiesSet() throws Exception {
        ActionManager.addActionType(TransactionTechnology.WEB, "GENERIC-ACTION", this);
        ActionManager.addActionType(TransactionTechnology.API, "GENERIC-ACTION", this);
    }

    public abstract ValidationStatus executeAction(ValidationModel expectVal, FrameworkValidationEntity actualVal,
                                         Map<String, Object> actionParamMap);

    /**
     * Executes the action, updates the action data and stores a masked copy of the
     * collected action parameters on the actual model data.
     *
     * @param expectVal expectation value
     * @param actualVal actual model data
     * @return the status of the action execution.
     */
    @Override
    public ValidationStatus performAction(ValidationModel expectVal, FrameworkValidationEntity actualVal) {
        // A new map per call keeps one run's values out of the next. updateActionData sees the
        // unmasked values before the masked copy is stored. An empty map leaves the existing
        // action data untouched.
        Map<String, Object> actionParamMap = new HashMap<>();
        ValidationStatus validationStatus = executeAction(expectVal, actualVal, actionParamMap);
        updateActionData(actualVal, actionParamMap);
        if (!actionParamMap.isEmpty()) {
            Map<String, Object> updatedVariablesMap = EncryptUtil.getMaskedVariablesMapWithNewCopy(actionParamMap);
            actualVal.setActionData(updatedVariablesMap);
        }
        return validationStatus;
    }

    /**
     * This method is used to add out parameter value on the framework validation entity
     *
     * @param actualVal      actual model data
     * @param actionParamMap parameters collected by the action, keyed by variable name
     */
    @Override
    public void updateActionData(FrameworkValidationEntity actualVal, Map<String, Object> actionParamMap) {
        // Implement only in the child class
    }
}
