/*
 * Registers two prototype-scoped Spring beans that both build a SeleniumLocator. One uses an
 * attribute and a phase; the other also takes a list of field details for a single group.
 * Prototype scope gives a new locator on every lookup, so callers supply the constructor arguments
 * together with the bean name.
 */
package com.syvira.tac.framework.selenium.common.config;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.FieldDetail;
import com.syvira.tac.common.enums.FrameworkPhase;
import com.syvira.tac.framework.selenium.common.frameworkLayer.SeleniumLocator;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class SeleniumCommonConfig {

    @Bean(name = "seleniumLocator")
    @Scope("prototype")
    public SeleniumLocator getSeleniumLocator(Attribute attribute, FrameworkPhase phase) {
        return new SeleniumLocator(attribute, phase);
    }

    @Bean(name = "singleGroupLocator")
    @Scope("prototype")
    public SeleniumLocator getSingleGroupLocator(Attribute attribute, List<FieldDetail> locators,
            FrameworkPhase phase) {
        return new SeleniumLocator(attribute, locators, phase);
    }
}
