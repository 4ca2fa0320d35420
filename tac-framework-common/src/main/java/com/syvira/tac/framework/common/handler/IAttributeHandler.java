package com.syvira.tac.framework.common.handler;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.SourceType;
import com.syvira.tac.common.exception.TACException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public interface IAttributeHandler {

    /**
     * 
     * @param attribute     - on which data should be get
     * @param options       - parameters to obtain data
     * @param validationModel 
     * @return data of the current attribute
     */
    public Object getData(Attribute attribute, SourceType sourceType, Map<String, Object> options, ValidationModel validationModel);

    /** SAVES THE DATA TO THE ATTRIBUTE SPECIFIED
     * @param attribute - attribute name where the data should be set.
     * @param data - data itself
     * @param options - parameters which is required to set data.
     * @param validationModel 
     */
    public void setData(Attribute attribute, Object data, Map<String, Object> options, ValidationModel validationModel);

    /** OPTION AS EMPTY FOR OBTAIN DATA
     * @param attribute     - on which data should be get
     * @param validationModel 
     * @return data of the current attribute
     */
    default Object getData(Attribute attribute, SourceType sourceType, ValidationModel validationModel) {
        // A new mutable map per call, so an implementation may add entries without affecting other
        // calls.
        return getData(attribute, sourceType, new HashMap<>(), validationModel);
    }
    
    /** DEFAULT SOURCE TYPE AS VALUE
     * @param attribute     - on which data should be get
     * @param options       - parameters to obtain data
     * @param validationModel 
     * @return data of the current attribute
     */
    default Object getData(Attribute attribute, Map<String, Object> options, ValidationModel validationModel) {
        // SourceType.VALUE is the default whenever no source type is passed.
        return getData(attribute, SourceType.VALUE, options, validationModel);
    }

    /** DEFAULT OPTIONS -> EMPTY MAP & SOURCE TYPE -> VALUE
     * @param attribute     - on which data should be get
     * @param validationModel 
     * @return data of the current attribute
     */
    default Object getData(Attribute attribute, ValidationModel validationModel) {
        // Chains through the overload above, so options become an empty map and the source type
        // VALUE.
        return getData(attribute, SourceType.VALUE, validationModel);
    }
    
    /** OPTIONS CAN BE GIVEN AS EMPTY
     * @param attribute - attribute name where the data should be set.
     * @param data - data itself
     * @param validationModel
     */
    default void setData(Attribute attribute, Object data, ValidationModel validationModel) {
        // Same empty-map default as the getData overload without options.
        setData(attribute, data, new HashMap<>(), validationModel);
    }

    /**
     * Utility for validating options
     * 
     * @param options
     * @param keys
     */
    static void validateOptions(Map<String, Object> options, String... keys) {
        Objects.requireNonNull(options, "Options must not be null.");
        if (keys != null && keys.length > 0) {
            for (final String key : keys) {
                Object value = options.get(key);
                if (value == null)
                    throw new TACException("Options doesn't contains key / its value is null. Key = " + key
                            + " Value = " + value + ". It is requried to obtain value");
            }
        }
    }

}
