/*
 * Starts a Selenium browser session and keeps it in one static driver that every method here reads
 * or replaces. LaunchBrowser picks Chrome, Internet Explorer or Firefox from a name, then opens
 * the given page in a maximised window. CloseBrowser ends whatever session was assigned last, so
 * it only works after a LaunchBrowser call that built a driver. main2 is a standalone Chrome loop.
 * Each pass injects a console helper into the page and prints every browser and performance log
 * entry. An entry mentioning ktac-screenshot triggers body, element, full-window and AShot
 * screenshots, each saved to a file and timed.
 */
package com.syvira.tac.framework.selenium.common.browser;

import com.syvira.tac.common.enums.Browser;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import org.aspectj.util.FileUtil;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.logging.Logs;

import ru.yandex.qatools.ashot.AShot;
import ru.yandex.qatools.ashot.Screenshot;
import ru.yandex.qatools.ashot.shooting.ShootingStrategies;

public class OpenBrowser
{
    /**
     * Shared by main2, LaunchBrowser and CloseBrowser. It stays null until one of them constructs
     * a driver, and each new launch overwrites the reference held before.
     */
    public static WebDriver driver = null;
    
    /**
     * The outer loop has no exit of its own, so this runs until the process is stopped or an
     * exception escapes. Any Selenium or file error propagates out through the throws clause.
     */
    public static void main2( String[] args) throws Exception
    {
        String DriverPath = "D:\\temp\\chromedriver.exe";
        // ChromeDriver reads this property when it is constructed to locate the driver executable,
        // so the property is set first.
        System.setProperty("webdriver.chrome.driver",DriverPath);

        ChromeOptions chromecaps = new ChromeOptions();
        chromecaps.setCapability("ignoreZoomSetting", true);
        LoggingPreferences logPrefs = new LoggingPreferences();
        // Browser and performance logging at Level.ALL is requested through the options so that
        // the loop below can read console output and performance events through manage().logs().
        logPrefs.enable("browser", Level.ALL  );
        logPrefs.enable("performance", Level.ALL  );
        chromecaps.setCapability( "loggingPrefs", logPrefs);
        chromecaps.addArguments("--remote-allow-origins=*");

        driver = new ChromeDriver( chromecaps);
        driver.manage().window().maximize();
        
        driver.get("https://stackoverflow.com/questions/35416220/webelementgetscreenshotasoutputtype-file-not-working");

        // Installs window.ktac only when it is absent. Running it on every pass leaves an existing
        // helper in place and reinstalls it after a navigation clears window globals. Each run
        // also writes a console line saying which case happened.
        String script = 
            "if( !window.ktac) { window.ktac = function() { console.log( 'ktac', new Date()) }; console.log( 'ktac installed'); } else { console.log( 'ktac already installed');}";

        Logs logs = driver.manage().logs();
        JavascriptExecutor jsDriver = (JavascriptExecutor)driver;
        boolean b;

        for(;;) 
        {
            // Reset on each pass so the timestamp header prints once, just before the first entry
            // of the pass, and not at all when no log type yielded entries.
            b=true;

            jsDriver.executeScript( script);

// Labelled so that a ktac-quit entry stops scanning all remaining entries and log types for this
// pass. The outer loop then sleeps and starts the next pass.
typeLoop:
for( String type : logs.getAvailableLogTypes()) 
{
                List<LogEntry> logEntries = logs.get( type).getAll();

for( LogEntry le: logEntries) 
{
if( b)
{
System.out.println( "==========" + new Date());
b = false;
}

System.out.println( type + "> " + le.toString());
if( le.toString().contains( "ktac-quit")) break typeLoop;

                if( le.toString().contains( "ktac-screenshot"))
                {
                    // Each approach is timed on its own: startTime is reset after the previous
                    // duration, in milliseconds, has been printed.
                    long startTime = System.currentTimeMillis();

                    // approach 1, using webdriver.findElement
                    WebElement bodyElement = driver.findElement( By.tagName("body"));
                    // Selenium crops an element screenshot to that element's box. The temporary
                    // file is copied to a fixed path, so each trigger overwrites the previous
                    // capture.
                    File bodyElementFile = bodyElement.getScreenshotAs( OutputType.FILE);
                    System.out.println( "Body element file=" + bodyElementFile.toString());
                    FileUtil.copyFile( bodyElementFile, new File( "d:/temp/BodyElementImage.png"));

                    System.out.println( "Time taken = " + (System.currentTimeMillis() - startTime));
                    startTime = System.currentTimeMillis();

                    // findElement throws NoSuchElementException when the page has no element with
                    // this id, and that ends main2.
                    WebElement divElement = driver.findElement( By.id("answer-35418122"));
                    File divElementFile = divElement.getScreenshotAs( OutputType.FILE);
                    System.out.println( "Div element file=" + divElementFile.toString());
                    FileUtil.copyFile( divElementFile, new File( "d:/temp/DivElementImage.png"));
                    System.out.println( "Time taken = " + (System.currentTimeMillis() - startTime));
                    startTime = System.currentTimeMillis();

                    // approach 2, using webdriver.getScreenshotAs
                    File driverFile = ((TakesScreenshot)driver).getScreenshotAs( OutputType.FILE);
                    System.out.println( "Driver file=" + driverFile.toString());
                    FileUtil.copyFile( driverFile, new File( "d:/temp/DriverImage.png"));
                    System.out.println( "Time taken = " + (System.currentTimeMillis() - startTime));
                    startTime = System.currentTimeMillis();

                    // approach 3, using AShot
                    Screenshot screenshot = new AShot().shootingStrategy( ShootingStrategies.viewportPasting( 100)).takeScreenshot( driver);
                    ImageIO.write( screenshot.getImage(), "PNG", new File( "d:/temp/ashot-full.png"));
                    System.out.println( "Time taken = " + (System.currentTimeMillis() - startTime));

                    startTime = System.currentTimeMillis();
                    // Uses the same stitching, then crops to the element found above, so the
                    // element can be captured even when it is taller than the viewport.
                    screenshot = new AShot().shootingStrategy( ShootingStrategies.viewportPasting( 100)).takeScreenshot( driver, divElement);
                    ImageIO.write( screenshot.getImage(), "PNG", new File( "d:/temp/ashot-element.png"));
                    System.out.println( "Time taken = " + (System.currentTimeMillis() - startTime));
                }
            }
        }
    
        // poor man's pause
        TimeUnit.SECONDS.sleep( 1);
        }
    }
    
	
	/**
	 * Browser.getBrowser maps the name to an enum constant. A null result makes the switch throw
	 * NullPointerException, and an unmatched constant falls to default, leaving driver as it was.
	 * Each case constructs a new driver, maximises the window and loads URL.
	 */
	public void LaunchBrowser(String browserName,String URL)
		{
				Browser b = Browser.getBrowser(browserName);
				
				switch (b) {
				case CHROME:
					
					  String DriverPath = "D:\\AutomationFramework\\Lib\\chromedriver.exe"; 
					  System.setProperty("webdriver.chrome.driver",DriverPath); driver = new
					  ChromeDriver();
					 
					ChromeOptions chromecaps = new ChromeOptions();
					chromecaps.setCapability("ignoreZoomSetting", true);
					
					  driver.manage().window().maximize(); driver.get(URL);
					
					break;

				case IE:
					// The IE driver executable is located through its own system property, which
					// is read when InternetExplorerDriver is constructed.
					String  DriverPath1 = "D:\\AutomationFramework\\Lib\\IEDriverServer.exe"; 
					  System.setProperty("webdriver.ie.driver",DriverPath1); 
					
					InternetExplorerOptions iecaps = new InternetExplorerOptions();
					iecaps.setCapability("handlesAlerts", true);		
					iecaps.setCapability("ignoreZoomSetting", true);	
					iecaps.setCapability("ignoreProtectedModeSettings", true);
					iecaps.setCapability("acceptSslCerts", true);
					iecaps.setCapability("requireWindowFocus", true);
					iecaps.setCapability("enablePersistentHover", false);
					
					  
					driver = new InternetExplorerDriver();
					
					driver.manage().window().maximize(); driver.get(URL);
					
					break;

				case FIREFOX:
					// No driver property is set in this case; FirefoxDriver is built with its
					// defaults.
					driver = new FirefoxDriver();
					
					driver.manage().window().maximize(); 
					driver.get(URL);

					break;

				default:
					break;
				}
			}
		
		/**
		 * close shuts the current window, then quit ends the whole session. Calling this before
		 * any launch throws NullPointerException because driver is still null.
		 */
		public void CloseBrowser() 
		{
		driver.close();
		driver.quit();
		}
	}
