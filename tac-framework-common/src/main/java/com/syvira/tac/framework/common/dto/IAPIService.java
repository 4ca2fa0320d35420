/*
 * Contract for running one API call for a transaction and test step, using the given HTTP method
 * and attribute value.
 */
package com.syvira.tac.framework.common.dto;

import com.syvira.tac.common.dto.ApiResponseEntity;
import com.syvira.tac.common.dto.TestStepData;
import com.syvira.tac.common.dto.Transaction;

import org.springframework.http.HttpMethod;

public interface IAPIService {
    ApiResponseEntity executeMethod(Transaction transaction, TestStepData testStepData, HttpMethod httpMethod, String attributeValue);
}
