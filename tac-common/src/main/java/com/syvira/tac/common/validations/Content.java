/*
 * Validates an element's content against expected values. validate first decides whether unit
 * suffixes should be stripped: for location attributes, or for style values whose text carries a
 * known unit. When the source is optionsLabels it maps option labels onto their values. For allOf
 * comparisons it builds actual and expected string lists and delegates to GenericValidation.allOf;
 * other comparison types go to GenericValidation.evaluateValidation. renameAttribute rewrites an
 * attribute name inside the preprocess value and each custom validation's expected value.
 * afterPropertiesSet registers the instance under CONTENT.
 */
package com.syvira.tac.common.validations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.dto.CustomValidationDTO;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ITransactionValidation;
import com.syvira.tac.common.dto.TransactionValidationAdditionalInfoDto;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.StyleUnits;
import com.syvira.tac.common.enums.ValidationComparisonType;
import com.syvira.tac.common.enums.ValidationStatus;
import com.syvira.tac.common.enums.ValidationType;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.CommonUtility;
import com.syvira.tac.common.util.CustomValidationList;
import com.syvira.tac.common.util.IRenameAttribute;
import com.syvira.tac.common.util.ListUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Implements the content validation.
 */

@Component
public class Content extends Validation implements IRenameAttribute {
    
    /**
     * Source names matched against expectVal.getSource() and against the "source" key of the first
     * expected entry.
     */
    private static final String VALUE = "value";
    private static final String SOURCE = "source";
    private static final String OPTIONS_VALUES = "optionsValues";
    private static final String OPTIONS_LABELS = "optionsLabels";
    private static final String CLASS = "class";

    
    @Override
    public void afterPropertiesSet() throws Exception {
        ValidationManager.addValidationType(ValidationType.CONTENT, this);
    }

    /*
     * Validate the content-validation type
     */
    @Override
    public ValidationStatus validate(ValidationModel expectVal, FrameworkValidationEntity actualVal, Map<String, Object> variablesMap, String defaultLanguage)
            throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        List<String> actualValues = null;
        List<String> expectValues = null;
        List<String> locationAttributes = new ArrayList<>();
        String htmlAttribute = null;
        String style = null;
        boolean isUnitRemoval = false;

        // Attributes whose values carry units, matched after lower-casing, so an attribute of
        // "Width" turns unit removal on.
        locationAttributes.add("height");
        locationAttributes.add("width");
        locationAttributes.add("x");
        locationAttributes.add("y");

        if (expectVal.getAttribute() != null) {
            htmlAttribute = expectVal.getAttribute().toString();
            isUnitRemoval = locationAttributes.contains(htmlAttribute.toLowerCase());
        } else if (expectVal.getStyle() != null && actualVal.getValue() != null ) {
            String actualValueString = CommonUtility.getAsString(actualVal.getValue());
            isUnitRemoval = ( (actualValueString != null) && (StyleUnits.getUnit(actualValueString) != null) );
        }

        ValidationComparisonType comparisionType = expectVal.getComparisonType();

        // The model's source must be non-null here, since equals is called on it directly.
        if (expectVal.getSource().equals(OPTIONS_LABELS) || expectVal.getSource().equals(OPTIONS_VALUES)) {
            Map<String, String> labelValue = new HashMap<>();
            if (expectVal.getLabelAndValue() != null)
                labelValue = expectVal.getLabelAndValue();
            // Only optionsLabels with a non-empty label map is rewritten; optionsValues passes
            // through unchanged. Example: actual ["Yes","No"] with map {"Yes":"Y"} becomes
            // ["Y","No"], because entries without a key are kept.
            if (!labelValue.isEmpty() && expectVal.getSource().equals(OPTIONS_LABELS)) {

                if (actualVal.getValue() != null) {
                    actualValues = ListUtility.getListOfValuesFromString(actualVal.getValue());
                }
                if (!CommonUtility.isEmpty(actualValues)) {
                    for (int i = 0; i < actualValues.size(); i++) {
                        if (labelValue.containsKey(actualValues.get(i))) {
                            actualValues.set(i, labelValue.get(actualValues.get(i)));
                        }
                    }
                }
                // Replaces the entity's value with the list, so the comparisons below see the
                // mapped entries; a null original value is stored back as null.
                actualVal.setValue(actualValues);
            }
        }

        if (comparisionType == ValidationComparisonType.allOf) {

            // The expected value is a JSON array of maps. Only the first map's source decides how
            // the lists are built, while getListOfStrings reads the whole array.
            List<Map<String, Object>> expectedValArr = null;
            Object value = expectVal.getExpectedValue();
            if (value != null) {
                expectedValArr = mapper.readValue(CommonUtility.getAsString(value),
                        new TypeReference<List<Map<String, Object>>>() {
                        });
            }
            if (!CommonUtility.isEmpty(expectedValArr)) {
                Map<String, Object> expectedVal = expectedValArr.get(0);
                // A null actual value counts as empty; lists and other values are checked through
                // CommonUtility.isEmpty on a list or on the string form.
                boolean isEmpty = false;
                if (actualVal.getValue() != null) {
                    if (actualVal.getValue() instanceof List) {
                        List<String> actualValueList = (List<String>) actualVal.getValue();
                        isEmpty = CommonUtility.isEmpty(actualValueList);
                    } else {
                        String actualValueString = CommonUtility.getAsString(actualVal.getValue());
                        isEmpty = CommonUtility.isEmpty(actualValueString);
                    }
                } else {
                    isEmpty = true;
                }

                // Unless this condition holds and a source branch below matches, both lists stay
                // null when handed to allOf.
                if (expectedVal.containsKey(SOURCE) && actualVal.getValue() != null
                        && actualVal.getValue() != "" && !isEmpty) {

                    if (actualVal.getValue() instanceof String && expectedVal.get(SOURCE).equals(CLASS)) {
                        // A class attribute string is split on single spaces, so "btn primary"
                        // becomes ["btn","primary"].
                        actualValues = new ArrayList<String>(Arrays.asList(actualVal.getValue().toString().split(" ")));
                        expectValues = ListUtility.getListOfStrings(expectedValArr);

                    } else if (expectedVal.get(SOURCE).equals(OPTIONS_VALUES) || 
                            expectedVal.get(SOURCE).equals(OPTIONS_LABELS) || 
                            (expectedVal.get(SOURCE).equals(VALUE) && expectVal.isValidateAllElementInd()) ) {
                        if (actualVal.getValue() != null) {
                            actualValues = ListUtility.getListOfValuesFromString(actualVal.getValue());                        }

                        expectValues = ListUtility.getListOfStrings(expectedValArr);                    }
                }
            }
            // The strict-format and order flags from the model decide how allOf matches the two
            // lists.
            return GenericValidation.allOf(actualValues, expectValues, actualVal, expectVal.getStrictFormatCheck(), expectVal.isValidateOrderOfActualValue());
        }
        else {
            // Non-allOf comparisons get the unit-removal flag decided above.
            return GenericValidation.evaluateValidation(expectVal, actualVal, defaultLanguage, isUnitRemoval);
        }
    }

    @Override
    public boolean isAttributeBasedValidation(ValidationModel validationModel) {
        // Attribute ids null, 0 and -2 all count as not attribute based; a null model throws
        // NullPointerException with this message.
        Objects.requireNonNull(validationModel, "Validation model cannot be null");
        return validationModel.getAttributeId() != null && 
                validationModel.getAttributeId().intValue() != 0 && 
                validationModel.getAttributeId().intValue() != -2;
    }

    @Override
    public ITransactionValidation renameAttribute(ITransactionValidation itr, 
            String oldAttributeName, String newAttributeName) throws Exception {
        // Both edits below change the passed object in place, and that same object is returned.
        TransactionValidationAdditionalInfoDto addlInfoDto = itr.getAddlInfoDto();
        String preprocessValue = addlInfoDto.getPreProcessActualValue();
        // A null or empty preprocess value is left as it is.
        if(preprocessValue != null && !preprocessValue.isEmpty())
        {
            addlInfoDto.setPreProcessActualValue(renameAttribute(preprocessValue, oldAttributeName, newAttributeName));
            itr.setAddlInfoDto(addlInfoDto);
        }

        CustomValidationList cvl = itr.getCustomValidationList();
        // A null custom validation list throws TACException even after the preprocess value has
        // already been renamed.
        if(cvl != null)
        {
            for(CustomValidationDTO item : cvl)
            {
                String expectedValue = item.getExpectedValue();
                if(expectedValue != null)
                {
                    item.setExpectedValue(renameAttribute(expectedValue, oldAttributeName, newAttributeName));
                }
            }
        }
        else {
            throw new TACException(String.format("customValidtion is null for transaction_Validation_id %d ",itr.getTransactionValidationId()));
        }
        return itr;
    }
}
