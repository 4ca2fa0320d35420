/*
 * Turns loose sort specifications such as "2d" or "-1n:yyyy" into typed entries. Each entry holds
 * a column index, a data type, a negate flag and an optional pattern. The static
 * getSortingIndexDetails walks the input list and hands each non-null element's text to
 * createSortingIndexDetail.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.Getter;

/**
 * Fields left null, such as pattern when no colon was given, are omitted when Jackson writes this
 * object.
 */
@JsonInclude(Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class SortingIndexDetail {

	@Getter
	private int index;

	@Getter
	private String dataType;

	/**
	 * Set from the index's sign at parse time: true whenever index is below zero.
	 */
	private boolean negate;
	
	@Getter
	private String pattern;
	

	/**
	 * @return the negate
	 */
	public boolean getNegate() {
		return negate;
	}

	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * @param dataType the dataType to set
	 */
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * @param negate the negate to set
	 */
	public void setNegate(boolean negate) {
		this.negate = negate;
	}

	/**
	 * @param pattern the pattern to set
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * 
	 * getSortingIndexDetails
	 * 
	 * @param sortingIndexList
	 * @return
	 */
	public static List<SortingIndexDetail> getSortingIndexDetails(List<Object> sortingIndexList) {
		// Output keeps input order but drops null elements, so it can be shorter than the input; a
		// null list itself throws NullPointerException.
		List<SortingIndexDetail> sortingIndexDetailList = new ArrayList<>();
		for (Object sortingIndex : sortingIndexList) {
			if (sortingIndex != null) {
				SortingIndexDetail sortingIndexDetail = createSortingIndexDetail(sortingIndex.toString());
				sortingIndexDetailList.add(sortingIndexDetail);
			}
		}
		return sortingIndexDetailList;
	}

	/**
	 * 
	 * createSortingIndexDetail
	 * 
	 * @param sortingIndexString
	 *            => 2d
	 * @return
	 */
	private static SortingIndexDetail createSortingIndexDetail(String sortingIndexString) {
		SortingIndexDetail sortingIndexDetail = new SortingIndexDetail();
		String indexValue = null;
		String lastCharacter = null;
		// Everything after the first colon becomes the pattern with its colons restored, so
		// "3s:HH:mm" gives pattern "HH:mm". Trailing empty pieces are dropped by split, so ":"
		// alone yields no pieces and a default entry with index 0 and a null type.
		String[] splittedValueArr = sortingIndexString.split(":");
		if (splittedValueArr.length > 1) {
			StringBuilder patternBuilder = new StringBuilder();
			for (int i = 1; i < splittedValueArr.length; i++) {
				patternBuilder.append(splittedValueArr[i]);
				if (i < (splittedValueArr.length - 1)) {
					patternBuilder.append(":");
				}
			}
			sortingIndexDetail.setPattern(patternBuilder.toString());
		}
		if (splittedValueArr.length > 0) {
			indexValue = splittedValueArr[0];
			// The last character of the first piece picks the type. An empty first piece, as in
			// ":x", makes charAt(-1) throw StringIndexOutOfBoundsException.
			lastCharacter = String.valueOf(indexValue.charAt(indexValue.length() - 1));
			boolean digitInd = lastCharacter != null && lastCharacter.matches("\\d");
			// A trailing digit means no type suffix and the whole piece is the number. Otherwise
			// one suffix character is removed: "-2n" becomes "-2".
			indexValue = digitInd ? indexValue : indexValue.substring(0, indexValue.length() - 1);
			// Throws NumberFormatException when what remains is not an integer, for example "ab".
			int tempIndex = Integer.valueOf(indexValue);
			// "n" maps to numeric and "d" to date. Any other suffix, or none, as in "4", gives
			// string.
			String tempDataType = "n".equals(lastCharacter) ? "numeric"
					: ("d".equals(lastCharacter) ? "date" : "string");
			sortingIndexDetail.setDataType(tempDataType);
			sortingIndexDetail.setIndex(tempIndex);
			sortingIndexDetail.setNegate(tempIndex < 0 ? true : false);
		}
		return sortingIndexDetail;
	}

	@Override
	public String toString() {
		return "SortingIndexDetail [index=" + index + ", dataType=" + dataType + ", negate=" + negate + ", pattern="
				+ pattern + "]";
	}

}
