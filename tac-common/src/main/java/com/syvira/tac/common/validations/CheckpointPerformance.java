/*
 * Checks that a checkpoint's measured duration falls inside an expected range given in seconds.
 * validate passes beginCheckpoint entries outright. For other entries it parses the actual value
 * as a JSON map from watch type to milliseconds. validateTimings sums four watch types, and
 * validateWatchTimings compares the sum with the model's action-duration bounds, recording a
 * failure message on the entity when it misses. formExpectedValue builds the matching report text
 * from the same bounds, and afterPropertiesSet registers the instance with ValidationManager under
 * CHECKPOINTPERFORMANCE.
 */
package com.syvira.tac.common.validations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.enums.WatchType;
import com.syvira.tac.common.util.CommonUtility;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Implements validations for checkpointPerformance.
 */
@Component
public class CheckpointPerformance extends GenericValidation {
    /**
     * Either bound may be null, which leaves that side open; with both null the check passes
     * without looking at actual. Example: from 2, to 5, actual 3500 ms becomes 3.5 seconds, and 2
     * ≤ 3.5 ≤ 5 gives PASS.
     */
    private ValidationStatus validateWatchTimings(Long from, Long to, Long actual,
            FrameworkValidationEntity actualVal)
    {
        if (from == null && to == null) {
            return ValidationStatus.PASS;
        }

        // Unset bounds stay 0.0 only for the log and failure text; every comparison below tests
        // from and to for null first.
        double dFrom = 0.0;
        double dTo = 0.0;
        double dActual = 0.0;

        if (from != null) {
            dFrom = from.doubleValue();
        }

        if (to != null) {
            dTo = to.doubleValue();
        }

        // A null actual leaves the status at FAIL and reports a duration of 0.0.
        ValidationStatus status = ValidationStatus.FAIL;
        if (actual != null) {
            // actual timings are in milliseconds, the bounds in seconds
            dActual = actual.doubleValue() / 1000.0d;

            if (from != null && to != null) {
                if (dFrom <= dActual && dActual <= dTo) {
                    status = ValidationStatus.PASS;
                };
            } else if (from != null && dFrom <= dActual) {
                status = ValidationStatus.PASS;
            } else if (to != null && dActual <= dTo) {
                status = ValidationStatus.PASS;
            }
        }

        if (status == ValidationStatus.PASS) {
            logger.info("Duration {} is in between the from {} and to {} seconds,", dActual, dFrom, dTo);
        } else if (status == ValidationStatus.FAIL) {
            // The message is stored on actualVal as well as logged, so the failure reason travels
            // with the entity.
            String message = String.format("Duration %s is not in between the from %s and to %s seconds", dActual, dFrom, dTo);
            actualVal.setFailureMessage(message);
            logger.warn(message);
        }

        return status;
    }

    private ValidationStatus validateTimings(ValidationModel expectVal, 
            Map<WatchType,Long> watchTimings, FrameworkValidationEntity actualVal)
    {
        // Watch types missing from the map count as 0. Example: ACTION 1200 and WAITTIME 800 give
        // 2000 ms, which is 2.0 seconds. The whole sum, not the ACTION entry alone, is checked
        // against the action-duration bounds.
        Long totalTime = watchTimings.getOrDefault(WatchType.ACTION, 0L) +
                          watchTimings.getOrDefault(WatchType.TRANSITION, 0L) +
                          watchTimings.getOrDefault(WatchType.WAITTIME, 0L) +
                          watchTimings.getOrDefault(WatchType.OTHERS, 0L);

        return validateWatchTimings(expectVal.getActionDurationFrom(), 
                expectVal.getActionDurationTo(), 
                totalTime, actualVal);
    }

    @Override
    public ValidationStatus validate(ValidationModel expectVal, FrameworkValidationEntity actualVal, Map<String, Object> variablesMap, String defaultLanguage)
            throws JsonProcessingException
    {
        // Entries of type beginCheckpoint pass without any timing check.
        if (expectVal.getType().equals("beginCheckpoint")) {
            return ValidationStatus.PASS;
        }

        ObjectMapper mapper = new ObjectMapper();
        Map<WatchType,Long> actualWatchTimings = null;

        // The value is turned into a string and read as JSON whose keys must be WatchType names;
        // malformed JSON surfaces as the declared JsonProcessingException.
        if (actualVal.getValue() != null) {
            actualWatchTimings = mapper.readValue(
                    CommonUtility.getAsString(actualVal.getValue()), 
                    new TypeReference<Map<WatchType,Long>>(){});
        }

        if (actualWatchTimings != null) {
            return validateTimings(expectVal, actualWatchTimings, actualVal);
        }

        // With no actual value this returns null rather than a status, so callers must cope with a
        // null result.
        return null;
    }

    /**
     * Constructs expected value text to be used in report.
     * 
     * @param key the validation key
     * @param from lower bound of the duration in seconds
     * @param to upper bound of the duration in seconds
     * @return the expected value text
     */
    public static StringBuilder formExpectedValue(String key, Long from, Long to) {
        // Returns an empty builder when both bounds are null. Example: from 2 with to null gives
        // "Duration should be greater than or equal to 2"; only the two-bound text names the unit.
        StringBuilder value = new StringBuilder();

        if (from != null && to != null) {
            logger.info("Duration should be in range from " + from + " to " + to
                    + " seconds.");
            value.append("Duration should be in range from " + from + " to " + to
                    + " seconds.");
        } else if (from != null) {
            logger.info("Duration should be greater than or equal to " + from);
            value.append("Duration should be greater than or equal to " + from);
        } else if (to != null) {
            logger.info("Duration should be less than or equal to " + to);
            value.append("Duration should be less than or equal to " + to);
        }

        return value;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs once the bean's properties are set, so the validator is available by type before
        // any validation is dispatched.
        ValidationManager.addValidationType(ValidationType.CHECKPOINTPERFORMANCE, this);
    }
}
