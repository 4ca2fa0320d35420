package com.syvira.tac.attributemap;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * What the page's object spy captured: the user's actions and the elements they touched.
 */
@Data
public class ObjectSpyResult {
	private List<Map<String, Object>> actions;
	private List<Map<String, Object>> elements;
}
