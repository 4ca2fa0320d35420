package com.syvira.tac.common.util;

import com.github.javafaker.CustomName;
import com.github.javafaker.Faker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom implementation of Faker to reformat zip codes and remove the trailing - part.
 */
public class CustomExpressionsFaker extends Faker {

    private static final Logger logger = LoggerFactory.getLogger(CustomExpressionsFaker.class);

    private static Random rnd = new Random();

    //Default CustomExpressionsFaker instance
    public final static CustomExpressionsFaker DEFAULT = new CustomExpressionsFaker();
    
    /**
     * DEFAULT is constructed before these maps are initialised, so they are still null at that
     * point. This works only because the no-argument constructor never calls getLocale. Keys are
     * lower-case ISO-2 codes, ISO-3 codes and country names; "au", "aus" and "australia" all map
     * to en_AU.
     */
    private static Map<String, Locale> countryToLocaleMap = new HashMap<>();
    /**
     * Caches one Faker per country string exactly as passed to phone, so "US" and "us" get
     * separate entries with the same locale.
     */
    private static Map<String, Faker> countryToFakerMap = new HashMap<>();
    /**
     * Custom name object containing genderName
     */
    private final CustomName customName;
    
    static {
    	addLocale(countryToLocaleMap, "AU", "AUS", "Australia", "en", "AU");
    	addLocale(countryToLocaleMap, "BB", "BOR", "Bork! Bork! Bork! (fictional)", "en", "BORK");
    	addLocale(countryToLocaleMap, "CA", "CAN", "Canada", "en", "CA");
    	addLocale(countryToLocaleMap, "GB", "GBR", "United Kingdom", "en", "GB");
    	addLocale(countryToLocaleMap, "IN", "IND", "India", "en", "IND");
    	addLocale(countryToLocaleMap, "MY", "MYS", "Malaysia", "en", "MS");
    	addLocale(countryToLocaleMap, "NP", "NPL", "Nepal", "en", "NEP");
    	addLocale(countryToLocaleMap, "NG", "NGA", "Nigeria", "en", "NG");
    	addLocale(countryToLocaleMap, "NZ", "NZL", "New Zealand", "en", "NZ");
    	addLocale(countryToLocaleMap, "PK", "PAK", "Pakistan", "en", "PAK");
    	addLocale(countryToLocaleMap, "SG", "SGP", "Singapore", "en", "SG");
    	addLocale(countryToLocaleMap, "UG", "UGA", "Uganda", "en", "UG");
    	addLocale(countryToLocaleMap, "US", "USA", "United States", "en", "US");
    	addLocale(countryToLocaleMap, "ZA", "ZAF", "South Africa", "en", "ZA");
    }
    
    /**
     * When countryOrVariant holds a dash, only the part after the first dash becomes the locale's
     * country, so "en-GB" would give country "GB".
     */
    private static void addLocale(Map<String, Locale> map, String iso2, String iso3, String country, String language, String countryOrVariant) {
    	Locale locale;
    	if(countryOrVariant.contains("-")) {
    		locale = new Locale(language, countryOrVariant.split("-")[1]);
    	} else {
    		locale = new Locale(language, countryOrVariant);
    	}
    	
    	// Keys are lower-cased here and getLocale lower-cases its input, which makes lookups
    	// case-insensitive.
    	map.put(iso2.toLowerCase(), locale);
    	map.put(iso3.toLowerCase(), locale);
    	map.put(country.toLowerCase(), locale);
    }
    
    public CustomExpressionsFaker() {
        super();
        customName = new CustomName(this);
    }
    
    public CustomExpressionsFaker(String country) {
    	super(getLocale(country));
        customName = new CustomName(this);
    }

    /**
     * Returns the custom name provider.
     * @return
     */
    public CustomName genderName() {
        return customName;
    }
    
    public static Faker forCountry(String country) {
    	return new CustomExpressionsFaker(country);
    }
    
    /**
     * Null and unknown countries both fall back to the JVM default locale, so an unmatched name
     * changes the locale instead of failing.
     */
    private static Locale getLocale(String country) {
    	if (country == null) {
			return Locale.getDefault();
		}
		Locale langForCountry = countryToLocaleMap.getOrDefault(country.toLowerCase(), Locale.getDefault());
		return langForCountry;
    }

    /**
     * Returns a zip code, cut to its first five characters when it carries a - suffix.
     * @return
     */
    public String zipCode() {
        String code = address().zipCode();
        // "12345-6789" becomes "12345"; a value of six or fewer characters, such as "12345-", is
        // returned as is.
        if(code != null && code.length() > 6 
                && code.charAt(5) == '-')
        {
            code = code.substring(0,5);
        }

        return code;
    }
    
    /**
     * Delegates to {@link CustomExpressions#random(Object)}.
     * 
     * @param number
     * @return
     */
    public Object random(Object number) {
    	return CustomExpressions.DEFAULT.random(number);
    }
    
    /**
     * Delegates to {@link CustomExpressions#random(Object, Number, Number)}.
     * 
     * @param number
     * @param lowerBound
     * @param upperBound
     * @return
     */
    public Object random(Object number, Number lowerBound, Number upperBound) {
    	return CustomExpressions.DEFAULT.random(number, lowerBound, upperBound);
    }
    
    /**
     * Delegates to {@link CustomExpressions#random(Object, String)}.
     * 
     * @param number
     * @param prefix
     * @return
     */
    public Object random(Object number, String prefix) {
    	return CustomExpressions.DEFAULT.random(number, prefix);
    }
    
    public Object random(Object number, Number lowerBound, Number upperBound, String prefix) {
    	return CustomExpressions.DEFAULT.random(number, lowerBound, upperBound, prefix);
    }
    
    /**
     * Delegates to {@link CustomExpressions#randomAlphaNumeric(Object)}.
     * @param number
     * @return
     */
    public String randomAlphaNumeric(Object number) {
    	return CustomExpressions.DEFAULT.randomAlphaNumeric(number);
    }
    
    /**
     * Delegates to {@link CustomExpressions#randomText(Object)}.
     * @param number
     * @return
     */
    public String randomText(Object number) {
    	return CustomExpressions.DEFAULT.randomText(number);
    }
    
    /**
     * Delegates to {@link CustomExpressions#randomFrom(Object...)}.
     * @param values
     * @return
     */
    public Object randomFrom(Object... values) {
    	return CustomExpressions.DEFAULT.randomFrom(values);
    }
    
    /**
     * Generate and return a valid canadian sin number
     *
     * @return
     */
    public String sinNumber() {
        return sinNumber(null);
    }

    /**
     * Generate and return a valid canadian sin number that does not start with skipStarting
     *
     * @return
     */
    public String sinNumber(Integer skipStarting) {
        // Draws candidates until one passes the weighted checksum; there is no retry limit.
        while (true) {
            // Every character must be a digit, and there can be at most nine of them, since each
            // position is paired with one weight from constant.
            String sin = String.valueOf(this.random(9));
            String constant = "121212121";
            if (skipStarting != null) {
                // A skipStarting of 0 rejects every candidate beginning with "0"; the checksum is
                // not computed for it.
                if (sin.startsWith(String.valueOf(skipStarting))) {
                    continue;
                }
            }

            // Weights alternate 1,2,1,2,… and two-digit products are reduced by adding their
            // digits. 046454286 gives 0+8+6+8+5+8+2+(1+6)+6 = 50, which is accepted.
            int sum = 0;
            for (int i = 0; i < sin.length(); i++) {
                String res = String.valueOf(
                        Integer.parseInt(String.valueOf(sin.charAt(i))) * Integer.parseInt(String.valueOf(constant.charAt(i)))
                );

                if (res.length() > 1) {
                    sum = sum + addDigits(res);
                } else {
                    sum = sum + Integer.parseInt(res);
                }
            }
            if (sum % 10 == 0) {
                return sin;
            }
        }
    }

    /**
     * Only receives products of at most 9*2 = 18; "16" gives 7.
     */
    private int addDigits(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            sum = sum + Integer.parseInt(String.valueOf(number.charAt(i)));
        }
        return sum;
    }
    
    /**
     * Delegates to {@link CustomExpressions#getRandom(double, double, int, int)}.
     * 
     * @param lowerBound
     * @param upperBound
     * @param numberOfDigits
     * @param numberOfDecimals
     * @return
     */
    public String getRandom(double lowerBound, double upperBound, int numberOfDigits, int numberOfDecimals) {
        return CustomExpressions.DEFAULT.getRandom(lowerBound, upperBound, numberOfDigits, numberOfDecimals);
    }
    
    private String getRandomWithPadding(double lowerBound, double upperBound, int numberOfDigits, int numberOfDecimals) {
        String ret = getRandom(lowerBound, upperBound, numberOfDigits, numberOfDecimals);
        // Only shorter results are padded, so "7" with 3 digits becomes "007"; longer results are
        // left as they are.
        if(ret.length() < numberOfDigits) {
            ret = StringUtils.leftPad(ret, numberOfDigits, "0");
        }
        return ret;
    }
    
    /**
     * Concatenates area, group and serial with no separator, 3 + 2 + 4 digits after padding.
     */
    public String ssnNumber() {
        StringBuilder sb = new StringBuilder();
        String val = null;
        int intVal;
        // Area values 000, 666 and 900 to 999 are redrawn; group and serial are not filtered.
        do {
            val = getRandomWithPadding(1.0, 999.0, 3, 0);
            intVal = Integer.parseInt(val);
        } while(intVal == 0 || intVal == 666 || intVal >= 900);
        sb.append(val);
        
        sb.append(getRandomWithPadding(1.0, 99.0, 2, 0))
            .append(getRandomWithPadding(1.0, 9999.0, 4, 0));
        
        return sb.toString();
    }
	

	
	/**
	 * The steps run in this order: country-code prefix, space before x, brackets, separators,
	 * extension. The space before x must go before separators are replaced; otherwise it would
	 * become the separator and survive.
	 */
	public static String phone(Character separatorChar, boolean generateExtension, boolean prefixCountryCode, String country) {

		// A null or empty country means "US".
		if(country == null || country.isEmpty()) {
			country = "US";
		}

		// Map the country to its faker locale instead of treating it as a language code
		Faker faker = countryToFakerMap.computeIfAbsent(country, (c) -> 
			new Faker(getLocale(c)));
		
		String phoneNumber = faker.phoneNumber().phoneNumber();
		logger.debug("Generated phone number for country {}: {}", country, phoneNumber);
		
		// Only a leading 1 followed by . - ( ) or a space is removed; "15551234567" keeps its 1.
		if(!prefixCountryCode) {
			phoneNumber = phoneNumber.replaceFirst("^1[.\\-() ]", "");
		} else if(!phoneNumber.matches("^1[.\\-() ].*")) {
			if(separatorChar != null) {
				phoneNumber = "1" + separatorChar + phoneNumber;
			} else {
				phoneNumber = "1" + phoneNumber;
			}
		}
		
		// "555-123-4567 x89" becomes "555-123-4567x89".
		phoneNumber = phoneNumber.replaceAll("\\s?x", "x");
		
		//Remove rogue brackets
		phoneNumber = phoneNumber.replaceAll("[()]", "");
		
		//For separator char null, replace all possible regex: \.-\s with empty string
		if(separatorChar == null) {
			phoneNumber = phoneNumber.replaceAll("[.\\- ]", "");
		} else {
			// "(555) 123-4567" is "555 123-4567" after bracket removal, and with '.' it becomes
			// "555.123.4567".
			phoneNumber = phoneNumber.replaceAll("[.\\- ]", separatorChar.toString());
		}
		
		if(generateExtension) {	// profile if extension is required
			if(!phoneNumber.contains("x")) { // if phone number does not have extension
				// nextInt(90000) returns 0 to 89999, so the extension is 10000 to 99999, always
				// five digits.
				phoneNumber = phoneNumber + " x" + (10000 + rnd.nextInt(90000)); //adding extension to phone number.
			} else {
				if (phoneNumber.matches(".*\\dx\\d+")) {
					// Puts a space before every x, so "5551234567x123" becomes "5551234567 x123".
					phoneNumber = phoneNumber.replaceAll("x", " x");
				}
				//otherwise phone number already has extension with generateExtension required
				//hence doing nothing over here since phone number already has extension.
			}
		}else { // if extension is not required
			//Replacing extension
			if (phoneNumber.matches(".*\\d\\s?x\\d+")) {
				// Drops the extension when it directly follows a digit.
				phoneNumber = phoneNumber.replaceAll("\\s?x\\d+", "");
			} else if(separatorChar != null){
				// Removes an extension preceded by the separator, unless the whole number is only
				// that extension.
				if (!phoneNumber.matches(separatorChar + "?x\\d+")) { //removing extension
					phoneNumber = phoneNumber.replaceAll(separatorChar + "?x\\d+", "");
				}
			}
			
			if (phoneNumber.matches(".*\\dx\\d+")) {
				phoneNumber = phoneNumber.replaceAll("x", " x");
			}
		}
		
		
		return phoneNumber;
	}
	
	/**
	 * Generates a US phone number.
	 * When an extension is generated it always has 5 digits.
	 * 
	 * @param separatorChar separator between digit groups, or null for none
	 * @param generateExtension whether the number carries an extension(x)
	 * @param prefixCountryCode whether the number is prefixed with 1
	 * @return
	 */
	public static String phone(Character separatorChar, boolean generateExtension, boolean prefixCountryCode) {
		return phone(separatorChar, generateExtension, prefixCountryCode, "US");
	}
	
	/**
	 * Generates a US phone number without the 1 prefix.
	 * When an extension is generated it always has 5 digits.
	 * 
	 * @param separatorChar separator between digit groups, or null for none
	 * @param generateExtension whether the number carries an extension(x)
	 * @return
	 */
	public static String phone(Character separatorChar, boolean generateExtension) {
		return phone(separatorChar, generateExtension, false, "US");
	}
	
	/**
	 * Generates a US phone number without extension and without the 1 prefix.
	 * 
	 * @param separatorChar separator between digit groups, or null for none
	 * @return
	 */
	public static String phone(Character separatorChar) {
		return phone(separatorChar, false, false, "US");
	}
	
	/**
	 * Generates a US phone number without separators, extension or 1 prefix.
	 * 
	 * @return
	 */
	public static String phone() {
		return phone(null, false, false, "US");
	}
	
	/**
	 * Generates a phone number for the given country without separators, extension or 1 prefix.
	 * 
	 * @return
	 */
	public static String phone(String country) {
		return phone(null, false, false, country);
	}
	
	/**
	 * Generates a phone number for the given country without extension or 1 prefix.
	 * 
	 * @return
	 */
	public static String phone(Character separatorChar, String country) {
		return phone(separatorChar, false, false, country);
	}
	
	/**
	 * Generates a phone number for the given country without the 1 prefix.
	 * When an extension is generated it always has 5 digits.
	 * 
	 * @param separatorChar separator between digit groups, or null for none
	 * @param generateExtension whether the number carries an extension(x)
	 * @param country country of the phone number
	 * @return
	 */
	public static String phone(Character separatorChar, boolean generateExtension, String country) {
		return phone(separatorChar, generateExtension, false, country);
	}
	
	
}
