package com.syvira.tac.framework.common.validation;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.FrameworkValidationEntity;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.dto.ValidationRequestWrapper;

/**
 * The Interface IValidation.
 */
public interface IValidation {

    /**
     * Execute.
     *
     * @param attr the attr
     * @param val the val
     * @return the validation request wrapper
     * @throws Exception the exception
     */
    public ValidationRequestWrapper execute(ValidationModel attr, Attribute val) throws Exception;

    /**
     * Checks if is attribute based validation.
     *
     * @return true, if is attribute based validation
     */
    public boolean isAttributeBasedValidation();

    /**
     * Checks if is implicit validation.
     *
     * @return true, if is implicit validation
     */
    public boolean isImplicitValidation();

    /**
     * Checks for multiple actual value.
     *
     * @return true, if successful
     */
    public boolean hasMultipleActualValue();

    /**
     * Post validation.
     *
     * @param attr the attr
     * @param val the val
     * @param vr the vr
     */
    public void postValidation(ValidationModel attr, Attribute val, FrameworkValidationEntity vr);

    /**
     * Gets the validation log.
     *
     * @param wrapper the wrapper
     * @param attr the attr
     * @return the validation log
     */
    public String getValidationLog(ValidationRequestWrapper wrapper, ValidationModel attr);
}
