/*
 * An ArrayList of CustomValidationDTO entries under its own type name, adding no behaviour.
 */
package com.syvira.tac.common.util;

import com.syvira.tac.common.dto.CustomValidationDTO;

import java.util.ArrayList;

public class CustomValidationList extends ArrayList<CustomValidationDTO> {
}
