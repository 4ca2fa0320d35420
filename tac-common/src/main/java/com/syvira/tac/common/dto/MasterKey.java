/*
 * Lombok bean pairing a tacRecordId string with an int pkId.
 */
package com.syvira.tac.common.dto;

import lombok.Data;

@Data
public class MasterKey {

	private String tacRecordId;
	private int pkId;

}
