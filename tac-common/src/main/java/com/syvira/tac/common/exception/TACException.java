/*
 * Runtime exception that writes itself to the error log as soon as it is constructed, unless a
 * TACException further down its cause chain was already logged. Construction always ends with
 * exceptionLogged set, so both printStackTrace overrides print nothing until forcePrintStackTrace
 * clears the flag. The static helpers walk cause chains to find lock-timeout failures or a cause
 * whose class name contains a given text.
 */
package com.syvira.tac.common.exception;

import com.syvira.tac.common.messages.MessageUtils;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TACException extends RuntimeException {
    private static final Logger logger = LoggerFactory.getLogger(TACException.class);
    private static final long serialVersionUID = 5657311054642408034L;

    private String code = null;

    /**
     * logException sets this to true whether or not a log line was actually written; it suppresses
     * printStackTrace and tells wrapping TACExceptions not to log again.
     */
    private boolean exceptionLogged = false;

    public TACException(Throwable cause) {
        super(MessageUtils.getMessage(MessageUtils.DEFAULT_ERROR_MESSAGE, "Exception occured : "), cause);
        logException();
    }

    public TACException(String message, Throwable cause) {
        super(getFailMessage(message), cause);
        logException();
    }

    public TACException(String message) {
        super(getFailMessage(message));
        logException();
    }

    public TACException(String code, String message) {
        super(getFailMessage(message));
        // The code is set before logging so that it appears as the CODE= prefix; the other
        // constructors always log without a code.
        setCode(code);
        logException();
    }

    private void logException() {
        if (!exceptionLogged) {
            if (!hasExcetionAlreadyLogged()) {
                logger.error((code != null ? "CODE=" + code + ": " : "") + getMessage(), this);
            }
            exceptionLogged = true;
        }
    }

    public void forcePrintStackTrace() {
        exceptionLogged = false;
    }

    @Override
    public void printStackTrace(PrintStream s) {
        if (exceptionLogged) {
            return;
        }
        super.printStackTrace(s);
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        if (exceptionLogged) {
            return;
        }
        super.printStackTrace(s);
    }

    private boolean hasExcetionAlreadyLogged() {
        if (exceptionLogged) {
            return true;
        } else {
            Throwable next = this.getCause();
            List<Throwable> alreadyReviewed = new ArrayList<Throwable>();
            alreadyReviewed.add(this);
            boolean hasAlreadyLogged = false;
            // Only the first TACException found in the chain decides; the alreadyReviewed list
            // stops the walk if causes form a loop. Example: a TACException wrapping an
            // IOException that wraps an already logged TACException is not logged again.
            while (next != null && !alreadyReviewed.contains(next)) {
                alreadyReviewed.add(next);
                if (next instanceof TACException) {
                    hasAlreadyLogged = ((TACException) next).exceptionLogged;
                    break;
                }
                next = next.getCause();
            }
            return hasAlreadyLogged;
        }
    }

    private static String getFailMessage(final String message) {
        return (message == null) ? "FAILED" : message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isPessimisticLockingException() {
        return isPessimisticLockingException(this);
    }

    public static boolean isPessimisticLockingException(Throwable ex) {
        boolean ret = false;
        while (ex != null) {
            // Walks the whole cause chain; a match is any class name containing that text or any
            // message containing the lock-timeout phrase.
            if (ex.getClass().getName().contains("PessimisticLockingFailureException")
                    || (ex.getMessage() != null && ex.getMessage().contains("Lock wait timeout"))) {
                ret = true;
                break;
            }
            ex = ex.getCause();
        }
        return ret;
    }

    public static Exception getCause(Exception ex, String name) {
        Exception ret = null;
        while (ex != null) {
            if (ex.getClass().getName().contains(name)) {
                ret = ex;
                break;
            }
            // The walk stops at the first cause that is not an Exception, such as an Error, and
            // returns null if nothing matched.
            if (ex.getCause() instanceof Exception) {
                ex = (Exception) ex.getCause();
            } else {
                ex = null;
            }
        }
        return ret;
    }
}
