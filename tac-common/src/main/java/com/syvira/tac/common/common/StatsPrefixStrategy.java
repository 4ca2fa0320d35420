/*
 * Jackson naming strategy that puts "stats_" in front of every property name it translates, with
 * no exceptions, wherever it is registered.
 */
package com.syvira.tac.common.common;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;

class StatsPrefixStrategy extends PropertyNamingStrategies.NamingBase {

    private static final long serialVersionUID = 1L;

    @Override
    public String translate(String fieldName) {
        // Example: convert "lastProcessedTime" to "stats_lastProcessedTime"
        return "stats_" + fieldName;
    }
}
