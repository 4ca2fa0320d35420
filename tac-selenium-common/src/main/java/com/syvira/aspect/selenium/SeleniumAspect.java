package com.syvira.aspect.selenium;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.framework.selenium.common.exception.SeleniumExceptionHandler;
import com.syvira.tac.framework.selenium.common.exception.TACJavaScriptException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.function.Consumer;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.openqa.selenium.ElementNotInteractableException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.WebDriverException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class SeleniumAspect implements Serializable {

    @Autowired
    private SeleniumExceptionHandler exceptionHandler;

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(SeleniumAspect.class);

    // Stack to hold multiple Attributes
    private static Deque<Attribute> attributeStack = new LinkedList<>();

    public SeleniumAspect() {
        logger.info(">>>>>>>>>>>>>>>>>>>>> LoggerAspect initialized.");
    }

    /**
     * Pointcut to define where this aspect should be applied
     **/
    @Pointcut("execution( * com.syvira.tac..*.*(..)) && !execution( * com.syvira.tac..*Filter.*(..)) && !execution( * com.syvira.tac.framework.selenium.common.exception.SeleniumExceptionHandler.*(..))"
            + "&& !execution( * com.syvira.tac.framework.common.util.WatchUtil.*(..))"
            + "&& !within(is(FinalType)) && !within(is(EnumType))"
            + "&& !within(@com.syvira.aspect.annotation.NoAspect *)")
    public void strategyMethods() {
        // Pointcut logic is defined here, no need for method body.
        /*
         * The above pointcut excludes:
         * 
         * Any class ending with Filter (e.g., AnyFilter.any()), the
         * SeleniumExceptionHandler, WatchUtil, all final and enum types, and classes marked
         * with @NoAspect.
         */
    }

    /**
     * Advice that tracks the current Attribute and passes Selenium exceptions to
     * the exception handler
     */
    @Around("strategyMethods()")
    public Object profileStrategyMethods(ProceedingJoinPoint pjp) throws Throwable {
        Object output = null;
        preMethodProcess(pjp);
        try {
            output = pjp.proceed();
        } catch (ElementNotInteractableException | NoSuchElementException | StaleElementReferenceException
                | TACJavaScriptException e) {

            // These four types go to the handler and are not rethrown, so the advised call returns
            // the null set above instead of failing.
            exceptionHandler.handleException(getAttributeFromStack(), e);
        } catch (WebDriverException e) {
            exceptionHandler.handleException(getAttributeFromStack(), e);
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            // The pop runs in finally so each push from preMethodProcess is matched even when the
            // call throws, keeping the stack balanced.
            postMethodProcess(pjp);
        }
        return output;

    }

    private Attribute getAttributeFromStack() {
        // push adds to the head, so element() gives the Attribute of the innermost capturing call.
        // An empty stack yields a new Attribute so the handler never receives a missing value.
        return attributeStack.isEmpty() ? new Attribute() : attributeStack.element();
    }

    // Applies a stack operation when the method is one that captures Attributes
    private void processAttribute(ProceedingJoinPoint pjp, Consumer<Deque<Attribute>> process) {
        String methodName = pjp.getSignature().getName();
        String className = pjp.getTarget().getClass().getName();

        if (isCaptureAttributeMethod(className, methodName)) {
            process.accept(attributeStack); // Execute the stack operation
            logger.info("Stacked Attributes : {}", attributeStack);
        }
    }

    // Method before execution: pushes an Attribute
    private void preMethodProcess(ProceedingJoinPoint pjp) {
        // Pushes null when the first argument is not an Attribute. LinkedList accepts null, so the
        // matching pop still lines up.
        processAttribute(pjp, stack -> stack.push(getAttributeFromArgs(pjp.getArgs())));
    }

    // Method after execution: pops an Attribute
    private void postMethodProcess(ProceedingJoinPoint pjp) {
        processAttribute(pjp, Deque::pop);
    }

    // Determines if a method should push/pop an Attribute
    private boolean isCaptureAttributeMethod(String className, String methodName) {
        // && binds tighter than ||: PageObjectHandler needs a find method, and either executor
        // class needs executeTestData. Only the PageObjectHandler check matches by substring.
        return (className.contains("com.syvira.tac.framework.selenium.common.frameworkLayer.PageObjectHandler")
                && (methodName.equals("findWebElement") || methodName.equals("findWebElements")))
                || (className.equals("com.syvira.tac.framework.selenium.controller.SeleniumExecutor")
                        || className.equals("com.syvira.tac.spyExecutor")) && methodName.equals("executeTestData");
    }

    private Attribute getAttributeFromArgs(Object[] args) {
        // Only the first argument is inspected.
        if (args != null && args.length > 0 && args[0] instanceof Attribute) {
            return (Attribute) args[0];
        }
        return null;
    }

    // This advice runs when an exception is thrown in any method in the specified
    // package
    @AfterThrowing(pointcut = "execution(* com.syvira.tac.*.*(..))", throwing = "ex")
    public void doRecoveryActions(@SuppressWarnings("all") JoinPoint joinPoint, Throwable ex) {
        // Only logs. The exception keeps propagating. This pointcut matches types directly in
        // com.syvira.tac, not its subpackages.
        Signature signature = joinPoint.getSignature();
        String methodName = signature.getName();
        String stuff = signature.toString();
        String arguments = Arrays.toString(joinPoint.getArgs());
        logger.error("Write something in the log... We have caught exception in method: " + methodName
                + " with arguments " + arguments + "\nand the full toString: " + stuff + "\nthe exception is: "
                + ex.getMessage());
    }

}
