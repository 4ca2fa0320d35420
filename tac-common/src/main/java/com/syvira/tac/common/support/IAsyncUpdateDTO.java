/*
 * Declares an empty interface, so implementing it adds no methods.
 */
package com.syvira.tac.common.support;

public interface IAsyncUpdateDTO {
}
