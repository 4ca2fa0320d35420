/*
 * Drives a real headless Chromium, started once for the whole class, through the Spring beans
 * listed in the configuration. The executor, agent client, config file and driver setup are mocks
 * whose stubs feed the beans their plan, properties, test data and failure detail. Each test
 * attaches the shared driver to BrowserControls and pushes the main search context before
 * launching its page. It then writes through SeleniumAttributeHandler.setData or runs validations,
 * and reads values back through getData. The class is skipped when no executable chromedriver
 * exists.
 */
package com.syvira.tac.framework.selenium.common.frameworkLayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.when;

import com.syvira.tac.common.dto.Attribute;
import com.syvira.tac.common.dto.ExecutionPlan;
import com.syvira.tac.common.dto.FailureDetail;
import com.syvira.tac.common.dto.FieldDetail;
import com.syvira.tac.common.dto.TestDataValidationInfo;
import com.syvira.tac.common.dto.TestStepData;
import com.syvira.tac.common.dto.Transaction;
import com.syvira.tac.common.dto.ValidationModel;
import com.syvira.tac.common.enums.SourceType;
import com.syvira.tac.common.exception.TACException;
import com.syvira.tac.common.util.IConfigFile;
import com.syvira.tac.framework.common.client.IAgentClient;
import com.syvira.tac.framework.selenium.common.browser.BrowserControls;
import com.syvira.tac.framework.selenium.common.browser.BrowserWindowHandler;
import com.syvira.tac.framework.selenium.common.config.SeleniumCommonConfig;
import com.syvira.tac.framework.selenium.common.exception.SeleniumExceptionHandler;
import com.syvira.tac.framework.selenium.common.executor.SeleniumCommonExecutor;
import com.syvira.tac.framework.selenium.common.validation.DialogAction;
import com.syvira.tac.framework.selenium.common.validation.KeyboardMouseAction;
import com.syvira.tac.framework.selenium.common.validation.ReturnFromContextValidation;
import com.syvira.tac.framework.selenium.common.validation.SwitchToContextValidation;
import com.syvira.tac.framework.selenium.common.webdrivermanager.WebDriverSetup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The page script tac_web_util.js through the project's own classes on Debian's Chromium: a local
 * page is opened, fields are found by id, name and xpath, text is entered, an option selected and
 * a button clicked, and the values are read back. The project script lands in window.ktac.custom.
 */
@EnabledIf("chromedriverPresent")
@SpringJUnitConfig({ BrowserControls.class, BrowserWindowHandler.class, SearchContextHandler.class,
        SeleniumJavascriptExecutor.class, SeleniumAttributeHandler.class, SeleniumExceptionHandler.class,
        SeleniumUtility.class, PageObjectHandler.class, SeleniumCommonConfig.class })
class TacWebUtilTest {

    // Fixed location of chromedriver. Both the enabling condition and the driver service use it.
    static final String CHROMEDRIVER = "/usr/bin/chromedriver";
    // One browser shared by every test. It is created in openChromium and quit in closeChromium.
    static ChromeDriver driver;

    // These mock beans replace the agent client, config file, driver setup and executor in the
    // test context, so the real handlers read only what each test stubs.
    @MockBean
    IAgentClient agentClient;
    @MockBean
    IConfigFile configFile;
    @MockBean
    WebDriverSetup webDriverSetup;
    @MockBean
    SeleniumCommonExecutor executor;

    @Autowired
    BrowserControls browserControls;
    @Autowired
    SeleniumAttributeHandler handler;
    @Autowired
    SeleniumJavascriptExecutor jsExecutor;
    @Autowired
    SearchContextHandler searchContextHandler;
    @Autowired
    BrowserWindowHandler windowHandler;

    // Condition for @EnabledIf. When the file is missing or not executable, the whole class is
    // skipped and no browser is started.
    static boolean chromedriverPresent() {
        return new File(CHROMEDRIVER).canExecute();
    }

    @BeforeAll
    static void openChromium() throws Exception {
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        // Runs headless and without a sandbox, and gives the browser a fresh temporary profile
        // directory for each run.
        options.addArguments("--headless=new", "--no-sandbox", "--disable-gpu",
                "--user-data-dir=" + Files.createTempDirectory("ktac-chromium"));
        driver = new ChromeDriver(new ChromeDriverService.Builder().usingDriverExecutable(new File(CHROMEDRIVER))
                .build(), options);
    }

    @AfterAll
    static void closeChromium() {
        // Guards against openChromium having failed before the driver was assigned.
        if (driver != null) {
            driver.quit();
        }
    }

    @Test
    void entersSelectsClicksAndReadsBackOnAPage() throws Exception {
        // The project script defines greet on this. The property tac.util.script.P1 points to it,
        // keyed by the plan's project code P1.
        Path projectScript = Files.createTempFile("project", ".js");
        Files.writeString(projectScript, "this.greet = function (n) { return 'hi ' + n; };");
        ExecutionPlan plan = new ExecutionPlan();
        plan.setProjectCode("P1");
        Properties properties = new Properties();
        properties.setProperty("tac.util.script.P1", projectScript.toString());
        when(executor.getExecutionPlan()).thenReturn(plan);
        when(agentClient.getTestRunProperties()).thenReturn(properties);
        // The test data passes through untranslated: translateTestData returns its own argument.
        when(executor.translateTestData(anyString())).thenAnswer(call -> call.getArgument(0));
        // thenReturn hands out the same FailureDetail object on every call, so what the handler
        // records on it can be read back at the end of the test.
        when(executor.getFailureDetail()).thenReturn(new FailureDetail());

        // Sets the browser, then the driver, then the main search context, in that order, before
        // launchUrl opens the local page from the test resources.
        browserControls.setCurrentBrowser("CHROME", null);
        browserControls.setDriver(driver);
        searchContextHandler.pushSearchContext(driver, "MAIN_SEARCH_CONTEXT", null);
        browserControls.launchUrl(driver, getClass().getResource("/ktac_page.html").toString());

        // Each attribute has a single locator, one each of ID, NAME and XPATH, so every locator
        // kind is exercised.
        Attribute name = attribute(1, "TEXTBOX", "ID", "first");
        Attribute city = attribute(2, "DROPDOWN", "NAME", "city");
        Attribute go = attribute(3, "BUTTON", "XPATH", "//button[text()='Go']");
        Attribute out = attribute(4, "LABEL", "XPATH", "//div[@id='out']");
        handler.setData(name, "Alice", new HashMap<>(), null);
        handler.setData(city, "Paris", new HashMap<>(), null);
        // The button is driven through setData with the value "click".
        handler.setData(go, "click", new HashMap<>(), null);

        assertEquals("Alice", read(name));
        assertEquals("Paris", read(city));
        // The output label's expected text holds the entered name and "pa". The second test pairs
        // "pa" as the value with the "Paris" label.
        assertEquals("Alice from pa", read(out));
        // "Bob" becomes arguments[0], so greet returns 'hi ' + 'Bob', that is "hi Bob".
        assertEquals("hi Bob", jsExecutor.executeScript("greet", "return window.ktac.custom.greet(arguments[0])", "Bob"));

        // The script's "Invalid Data" error fails the step as not interactable.
        assertThrows(TACException.class, () -> handler.setData(city, "Rome", new HashMap<>(), null));
        // Read from the shared FailureDetail stub, on which the handler recorded the failure.
        assertEquals("Element is Not Interactable", executor.getFailureDetail().getMessageCode());
    }

    /** On the WebDriver path, a dropdown entry that names both label and value selects its option. */
    @Test
    void dropdownEntryWithLabelAndValueSelectsTheOption() throws Exception {
        // Neither a project code nor any properties are set here, so no tac.util.script entry is
        // configured for this test.
        when(executor.getExecutionPlan()).thenReturn(new ExecutionPlan());
        when(agentClient.getTestRunProperties()).thenReturn(new Properties());
        when(executor.translateTestData(anyString())).thenAnswer(call -> call.getArgument(0));
        when(executor.getFailureDetail()).thenReturn(new FailureDetail());
        // The step data links attribute id 2, the city dropdown, to the label "Paris" and the
        // value "pa", served as the current test step data.
        TestDataValidationInfo entry = new TestDataValidationInfo();
        entry.setAttributeId(2);
        entry.setLabel("Paris");
        entry.setValue("pa");
        TestStepData step = new TestStepData();
        step.setTestData(List.of(entry));
        when(executor.getCurrentTestStepData()).thenReturn(step);
        browserControls.setCurrentBrowser("CHROME", null);
        browserControls.setDriver(driver);
        // The Spring context and its SearchContextHandler are shared between the tests of this
        // class. clean() drops any contexts an earlier test pushed before the main one is pushed
        // again.
        searchContextHandler.clean();
        searchContextHandler.pushSearchContext(driver, "MAIN_SEARCH_CONTEXT", null);
        browserControls.launchUrl(driver, getClass().getResource("/ktac_page.html").toString());

        Attribute city = attribute(2, "DROPDOWN", "NAME", "city");
        city.setReplayType(true);
        handler.setData(city, "Paris", new HashMap<>(), null);

        // The read value is the label "Paris", not the entry's value "pa".
        assertEquals("Paris", read(city));
    }

    /**
     * Framework-side validations and actions on a page with a frame: the switch into the frame,
     * keys typed into its field, the return to the page, and a dialog answered with Cancel.
     */
    @Test
    void switchesIntoAFrameTypesReturnsAndAnswersADialog() throws Exception {
        when(executor.getExecutionPlan()).thenReturn(new ExecutionPlan());
        when(agentClient.getTestRunProperties()).thenReturn(new Properties());
        when(executor.translateTestData(anyString())).thenAnswer(call -> call.getArgument(0));
        when(executor.getFailureDetail()).thenReturn(new FailureDetail());
        // The attribute names come from attribute() as "field" plus the id, so the key strings
        // below can refer to field11 and field12.
        Attribute frame = attribute(10, "FRAME", "ID", "box");
        Attribute inner = attribute(11, "TEXTBOX", "ID", "inner");
        Attribute ask = attribute(12, "BUTTON", "ID", "ask");
        Attribute answer = attribute(13, "LABEL", "ID", "answer");
        Transaction transaction = new Transaction();
        transaction.setAttributes(List.of(frame, inner, ask, answer));
        // The frame page's attributes are served as the current transaction.
        when(executor.getCurrentTransaction()).thenReturn(transaction);
        browserControls.setCurrentBrowser("CHROME", null);
        browserControls.setDriver(driver);
        searchContextHandler.clean();
        searchContextHandler.pushSearchContext(driver, "MAIN_SEARCH_CONTEXT", null);
        browserControls.launchUrl(driver, getClass().getResource("/ktac_frame_page.html").toString());

        ValidationModel context = new ValidationModel();
        context.setName("Box");
        context.setContextType("frame");
        context.setAttributeId(10);
        // Attribute id 10 in the model is the frame attribute. Execution starts with a null
        // attribute and expects the actual value "Opened".
        assertEquals("Opened", new SwitchToContextValidation(handler, executor, browserControls, windowHandler,
                searchContextHandler).execute(context, null).getActuals().get(0));
        ValidationModel keys = new ValidationModel();
        // Clicks field11 (the inner text box), types "Bob", then x with SHIFT held, so the box
        // ends up holding "BobX".
        keys.setActionValue("<CLICK:field11>Bob<SHIFT>x");
        KeyboardMouseAction keyboard = new KeyboardMouseAction(handler, executor, browserControls);
        assertEquals("PASS", keyboard.execute(keys, null).getActuals().get(0));
        assertEquals("BobX", read(inner));
        // The same context model leads back out of the frame, with the actual value "Returned".
        assertEquals("Returned", new ReturnFromContextValidation(handler, windowHandler, searchContextHandler)
                .execute(context, null).getActuals().get(0));

        DialogAction dialog = new DialogAction(handler, executor, browserControls);
        ValidationModel cancel = new ValidationModel();
        cancel.setClickButton("Cancel");
        // No dialog is open yet, so Cancel fails and the message "Dialog is not present" lands on
        // the shared FailureDetail.
        assertEquals("FAIL", dialog.execute(cancel, null).getActuals().get(0));
        assertEquals("Dialog is not present", executor.getFailureDetail().getMessage());
        // Clicking field12, the ask button, opens the dialog that the second Cancel then answers.
        // After that, the answer label reads "no".
        keys.setActionValue("<CLICK:field12>");
        keyboard.execute(keys, null);
        assertEquals("PASS", dialog.execute(cancel, null).getActuals().get(0));
        assertEquals("no", read(answer));
    }

    // Reads the attribute's value with SourceType.VALUE, a fresh map and an empty ValidationModel.
    Object read(Attribute attribute) {
        return handler.getData(attribute, SourceType.VALUE, new HashMap<>(), new ValidationModel());
    }

    // Builds an attribute whose single locator sits alone in the one locator group, with the name
    // "field" plus its id.
    static Attribute attribute(int id, String type, String locatorType, String value) {
        FieldDetail locator = new FieldDetail();
        locator.setType(locatorType);
        locator.setValue(value);
        Attribute attribute = new Attribute();
        attribute.setId(id);
        attribute.setName("field" + id);
        attribute.setType(type);
        attribute.setLocators(List.of(List.of(locator)));
        return attribute;
    }
}
