/*
 * A TACException subtype that SeleniumExceptionHandler.handleException routes to its own handler,
 * which picks the failure message from the code read through getCode.
 */
package com.syvira.tac.framework.selenium.common.exception;

import com.syvira.tac.common.exception.TACException;

public class TACJavaScriptException extends TACException {

    private static final long serialVersionUID = 1L;

    public TACJavaScriptException(String message) {
        super(message);
    }

    public TACJavaScriptException(String code, String message) {
        super(code, message);
    }
}
