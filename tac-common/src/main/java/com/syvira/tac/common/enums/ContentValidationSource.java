/*
 * Names two places a content check can read from: value or length.
 */
package com.syvira.tac.common.enums;

public enum ContentValidationSource {

    value,
    length,

}
