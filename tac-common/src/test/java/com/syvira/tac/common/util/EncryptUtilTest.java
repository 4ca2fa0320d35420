/*
 * Checks EncryptUtil's keyed encrypt and decrypt, and how a map of run variables is encrypted for
 * a run number, decrypted back and masked.
 */
package com.syvira.tac.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EncryptUtilTest {

	@Test
	void keyedRoundTripAndForeignValues() {
		String cipher = EncryptUtil.encrypt("agent-key", "tac-common:42");

		assertEquals("tac-common:42", EncryptUtil.decrypt("agent-key", cipher));
		// a cookie made with another key, or no cipher at all, reads as null
		assertNull(EncryptUtil.decrypt("other-key", cipher));
		assertNull(EncryptUtil.decrypt("agent-key", "not-a-cipher"));
		// the auth parameter path lets the failure through to its catch
		assertThrows(Exception.class, () -> EncryptUtil.decryptTestDataValue("other-key", "ENC(" + cipher + ")"));
	}

	@Test
	void runVariablesAreEncryptedForTheServerAndDecryptedBack() {
		Map<String, Object> variables = new HashMap<>();
		variables.put("secretPin", "1234");
		variables.put("city", "Oslo");

		// The run number 7 chooses the encryption; the entry named secretPin comes out encrypted
		// and city stays plain.
		Map<String, Object> sent = (Map<String, Object>) EncryptUtil.encryptObject(variables, 7);

		assertEquals("Oslo", sent.get("city"));
		assertTrue(EncryptUtil.isEncryptedValue((String) sent.get("secretPin")));
		// The key for run 7 is derived with the same number given to encryptObject, and decrypting
		// restores the whole map.
		Object back = EncryptUtil.decryptTestDataObjectValue(EncryptUtil.getTestRunExecutionEncryptionKey(7), sent);
		assertEquals(variables, back);
		// The masked copy shows "****" while the original map keeps "1234", so masking does not
		// alter its input.
		assertEquals("****", EncryptUtil.getMaskedVariablesMapWithNewCopy(variables).get("secretPin"));
		assertEquals("1234", variables.get("secretPin"));
	}
}
