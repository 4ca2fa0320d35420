/*
 * Parses an API request template in which a tac:container tag sits inside an array that is the
 * value of a keyed object. The customer object must then hold one child, a container object, so
 * the "orders": [ opener is taken into the container rather than kept as a separate text entry.
 */
package com.syvira.tac.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvira.tac.common.dto.ApiContainerObject;
import com.syvira.tac.common.dto.ApiRequestObj;
import com.syvira.tac.common.dto.ApiTextObject;

import java.util.List;

import org.junit.jupiter.api.Test;

class ApiJsonContentUtilTest {

	@Test
	void containerReplacesItsArrayOpenerInsideAKeyedObject() {
		List<ApiRequestObj> request = ApiJsonContentUtil.getRequestObj("{\n\"customer\": {\n\"orders\": [\n"
				+ "<tac:container name=\"orders\" item=\"order\">\n{\"id\": \"1\"}\n</tac:container>\n]\n}\n}");

		List<ApiRequestObj> customer = ((ApiTextObject) request.get(0)).getTextObj();
		// The child list is printed on failure to show what was produced instead.
		assertEquals(1, customer.size(), customer.toString());
		assertTrue(customer.get(0) instanceof ApiContainerObject);
	}
}
