/*
 * Indexes a list of ValidationModel by validation id into three maps. Error-message content
 * validations have attribute id -3, dialog error-message content validations have -2, and all
 * models not in the first group go into the third map. The other methods then resolve
 * ValidationLinkInfo lists against those maps. processValidationList must run before any lookup,
 * or the maps are still null.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.syvira.tac.common.enums.ActionTypes;
import com.syvira.tac.common.enums.ValidationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Validations {

	/**
	 * Classifies a model by mapping its validation type text through ActionTypes.
	 */
	public static final Predicate<ValidationModel> isDialogAction = action -> ActionTypes.getActionType(action.getValidationType())==ActionTypes.DIALOGACTIONS;
	
	public static final Predicate<ValidationModel> isErrMsgDialogContentValidation(boolean isDialog) {
		// A dialog check matches attribute id -2 and a non-dialog check matches -3. In both cases
		// the type must equal the CONTENT name and the id must be non-null before unboxing.
		int attrId = isDialog ? -2 : -3 ;
		return validation -> validation.getValidationType()!=null && validation.getValidationType().equals(ValidationType.CONTENT.name()) && validation.getAttributeId()!=null && validation.getAttributeId()==attrId;
	}
	
	private Map<Integer, ValidationModel> nonErrMsgValidation ;
	
	private Map<Integer, ValidationModel> errMsgContentValidation  ;
	
	private Map<Integer, ValidationModel> errMsgDialogContentValidation ;
	
	public void processValidationList(List<ValidationModel> validationModelList) {
		errMsgContentValidation = new HashMap<>();
		// Collectors.toMap throws IllegalStateException if two models in one group share a
		// validation id.
		errMsgContentValidation.putAll(validationModelList.stream().filter(e -> isErrMsgDialogContentValidation(false).test(e)).
			    collect(Collectors.toMap(ValidationModel::getValidationId, e -> e)));
		errMsgDialogContentValidation= new HashMap<>();
		errMsgDialogContentValidation.putAll(validationModelList.stream().filter(e -> isErrMsgDialogContentValidation(true).test(e)).
			    collect(Collectors.toMap(ValidationModel::getValidationId, e-> e)));
		nonErrMsgValidation = new HashMap<>();
		// Only the -3 group is excluded here. A CONTENT model with attribute id -2 therefore lands
		// both in the dialog map and in this map.
		nonErrMsgValidation.putAll(validationModelList.stream()
				.filter(e -> !isErrMsgDialogContentValidation(false).test(e))
				.collect(Collectors.toMap(ValidationModel::getValidationId, e -> e)));
	}

	/**
	 * Results follow the order of the link list. Ids with no match are skipped, and a link
	 * repeated in the list adds the same model again.
	 */
	public List<ValidationModel> getNonErrMsgValidationList(List<ValidationLinkInfo> validationLinkInfo){
		List<ValidationModel> valModel = new ArrayList<>();
		validationLinkInfo.stream().forEach(e->{
			ValidationModel val =nonErrMsgValidation.get(e.getValidationId());
			if(val != null) {
				valModel.add(val);
			}
		});
		return valModel;
	}
	
	public List<ValidationModel> getErrMsgValidationList(List<ValidationLinkInfo> validationLinkInfo, boolean isDialog){
		List<ValidationModel> valModel = new ArrayList<>();
		if(isDialog) {
			validationLinkInfo.stream().forEach(e->{
				ValidationModel val =errMsgDialogContentValidation.get(e.getValidationId());
				if(val != null) {
					// This writes onto the cached model itself. If two links share validation id 7
					// with test-run ids 11 and 12, both list entries are the same object and both
					// report 12.
					val.setTestRunValidationId(e.getTestRunValidationId());
					valModel.add(val);
				}
			});
		}else {
		validationLinkInfo.stream().forEach(e->{
			ValidationModel val =errMsgContentValidation.get(e.getValidationId());
			if(val != null) {
				val.setTestRunValidationId(e.getTestRunValidationId());
				valModel.add(val);
			}
		});
		}
		return valModel;
	}

	/**
	 * A null link list gives an empty list. Otherwise the non-error-message matches are kept only
	 * when they are dialog actions.
	 */
	public List<ValidationModel> getDialogueAction(List<ValidationLinkInfo> validationLinkInfo){
		List<ValidationModel> valModel = new ArrayList<>();
		if( validationLinkInfo != null ) {
				valModel = getNonErrMsgValidationList(validationLinkInfo);
				valModel = valModel.stream().filter(isDialogAction::test).collect(Collectors.toList());
			}
		return valModel;
		}
	
	/**
	 * The map getters return the live maps, so changes made through them alter later lookups.
	 */
	public Map<Integer, ValidationModel> getNonErrMsgValidation() {
		return nonErrMsgValidation;
	}

	public Map<Integer, ValidationModel> getErrMsgContentValidation() {
		return errMsgContentValidation;
	}

	public Map<Integer, ValidationModel> getErrMsgDialogContentValidation() {
		return errMsgDialogContentValidation;
	}

	/**
	 * The int is boxed to look up the map; an unknown id returns null.
	 */
	public ValidationModel getNonErrMsgValidation(int validationId) {
		return nonErrMsgValidation.get(validationId);
	}

	public ValidationModel getErrMsgContentValidation(int validationId) {
		return errMsgContentValidation.get(validationId);
	}

	public ValidationModel getErrMsgDialogContentValidation(int validationId) {
		return errMsgDialogContentValidation.get(validationId);
	}
	
}
