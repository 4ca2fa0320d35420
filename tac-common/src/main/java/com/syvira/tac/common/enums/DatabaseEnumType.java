/*
 * Contract for enums that convert to and from a stored database key.
 */
package com.syvira.tac.common.enums;

public interface DatabaseEnumType <E, T> {
        T getDBKey();

        E find(T dbValue);


}
