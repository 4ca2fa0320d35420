package com.syvira.tac.common.util;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.syvira.tac.common.dto.SortingIndexDetail;
import com.syvira.tac.common.exception.InvalidExpressionException;
import com.syvira.tac.common.exception.TACException;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomExpressions extends JexlArithmetic {

    private static final Logger logger = LoggerFactory.getLogger(CustomExpressions.class);
    private static Random rnd = new Random();
    public static final CustomExpressions DEFAULT = new CustomExpressions(true);
    private static Map<String, String> genderLabelMap = new HashMap<>();

    static {
        genderLabelMap.put(CommonConstants.GENDER_MALE, "Male");
        genderLabelMap.put(CommonConstants.GENDER_MOSTLY_MALE, "Mostly Male");
        genderLabelMap.put(CommonConstants.GENDER_FEMALE, "Female");
        genderLabelMap.put(CommonConstants.GENDER_MOSTLY_FEMALE, "Mostly Female");
        genderLabelMap.put(CommonConstants.GENDER_NEUTRAL, "Neutral");
    }

    /**
     * Constructor
     * @param lenient
     */
    public CustomExpressions(boolean lenient) {
        super(lenient);
    }

    public Object date(String pattern) {
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(date);
    }
    
    public Object date(Date date, String pattern) {
        DateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(date);
    }
    
    public Object date(String pattern, String timeZoneString) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getTimeZone(timeZoneString));
        return sdf.format(new Date());
    }
    
    public Object date(Date date, String pattern, String timeZoneString) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(TimeZone.getTimeZone(timeZoneString));
        return sdf.format(date);
    }

    public Date today() {
        return new Date();
    }

    public Date dateAdd(Date date, int numberOfDays) {
        return dateAdd(date, numberOfDays, "days");
    }
    
    private static Map<String, Integer> unitToCalenarFieldMapping = new HashMap<>();
    static {
    	unitToCalenarFieldMapping.put("day", Calendar.DATE);
    	unitToCalenarFieldMapping.put("days", Calendar.DATE);
    	unitToCalenarFieldMapping.put("date", Calendar.DATE);
    	unitToCalenarFieldMapping.put("hour", Calendar.HOUR_OF_DAY);
    	unitToCalenarFieldMapping.put("hours", Calendar.HOUR_OF_DAY);
    	unitToCalenarFieldMapping.put("minute", Calendar.MINUTE);
    	unitToCalenarFieldMapping.put("minutes", Calendar.MINUTE);
    	unitToCalenarFieldMapping.put("seconds", Calendar.SECOND);
    	unitToCalenarFieldMapping.put("second", Calendar.SECOND);
    	unitToCalenarFieldMapping.put("week", Calendar.WEEK_OF_YEAR);
    	unitToCalenarFieldMapping.put("weeks", Calendar.WEEK_OF_YEAR);
    	unitToCalenarFieldMapping.put("month", Calendar.MONTH);
    	unitToCalenarFieldMapping.put("months", Calendar.MONTH);
    	unitToCalenarFieldMapping.put("year", Calendar.YEAR);
    	unitToCalenarFieldMapping.put("years", Calendar.YEAR);
    }
    
    public Date dateAdd(Date date, int count, String unit) {
    	int fieldToSet = unitToCalenarFieldMapping.getOrDefault(unit.toLowerCase(), -1);
    	if( fieldToSet < 0 ) {
    		return date;
    	}
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);
    	cal.add(fieldToSet, count);
    	date = cal.getTime();
    	
    	return date;
    }
    
    public long diffBetweenDates(final Date fromDate, final Date toDate, final String unit) {
        Objects.requireNonNull(unit, "Unit cannot be null");
        long duration = toDate.getTime() - fromDate.getTime();
        
        if(TimeUnit.DAYS.name().equalsIgnoreCase(unit)) {
            return TimeUnit.MILLISECONDS.toDays(duration);
        }
        else if(TimeUnit.HOURS.name().equalsIgnoreCase(unit)) {
            return TimeUnit.MILLISECONDS.toHours(duration);
        }
        else if(TimeUnit.MINUTES.name().equalsIgnoreCase(unit)) {
            return TimeUnit.MILLISECONDS.toMinutes(duration);
        }
        else if(TimeUnit.SECONDS.name().equalsIgnoreCase(unit)) {
            return TimeUnit.MILLISECONDS.toSeconds(duration);
        }
        else {
            throw new TACException(String.format("Unknown unit : %s", unit));
        }
    }

    public Date parseDate(Object date) {
        return parseDate(date, null);
    }

    public Date parseDate(Object date, String pattern) {
        if(date==null) {
            return null;
        }
        else if(date instanceof Date) {
            return (Date)date;
        }
        else {
            Date date1 = null;
            try {
                if (pattern != null) {
                    date1 = new SimpleDateFormat(pattern.toString()).parse(date.toString());
                } else {
                    date1 = new Date(Date.parse((String) date));
                }
                return date1;
            } catch (ParseException e) {
                throw new InvalidExpressionException(e.getMessage(), e);
            }
        }
    }
   
    /**
     * Generates random number based on the digits provided
     *
     * @param number
     * @return {@link String}
     */
    public Object random(Object number) {
        int numberOfDigits = ((Number)number).intValue();
        return random(number, 0, getUpperBoundFromDigits(numberOfDigits));
    }

    public Object random(Object number, Number lowerBound, Number upperBound) {
        double expected = ((Number)number).doubleValue();
        int noOfDigits = (int)expected; //For 6.1234 it assigns 6
        int noOfDecimals = 0;
        String s = "" + expected;
        if(s.contains(".")) {
            String[] parts = ("" + expected).split("\\.");
            String decimalPart = parts[parts.length-1]; //For 6.1234 it assigns 1234
            if(!decimalPart.isEmpty()) {
                noOfDecimals = Integer.parseInt(decimalPart);
            }
        }
        String replacedVariable = getRandom(lowerBound.doubleValue(), upperBound.doubleValue(), noOfDigits, noOfDecimals);
        return replacedVariable;
    }

    private double getUpperBoundFromDigits(int numberOfDigits) {
        return new Double(new String(new char[numberOfDigits]).replace("\0", "9"));
    }

    public String getRandom(double lowerBound, double upperBound, int numberOfDigits, int numberOfDecimals) {
        Double d = rnd.doubles(lowerBound, upperBound)
                .limit(1).findFirst().getAsDouble();
        // To add left padding for prefix zeros and decimals
        int totalSize = numberOfDigits + numberOfDecimals + (numberOfDecimals > 0 ? 1 : 0);
        String formatString = "%0" + totalSize + "." + numberOfDecimals + "f";
        return String.format( formatString, d );
    }

    public Object random(Object number, String prefix) {
        return (prefix==null?"":prefix) + random(number);
    }

    public Object random(Object number, Number lowerBound, Number upperBound, String prefix) {
        return (prefix==null?"":prefix) + random(number, lowerBound, upperBound);
    }

    /**
     * Generates random alphaNumeric based on the number of digits
     *
     * @param number
     * @return {@link String}
     */
    public String randomAlphaNumeric(Object number) {
        int numberOfDigits = ((Number)number).intValue();
        String x = Base64.getEncoder().withoutPadding().encodeToString(("" + rnd.nextLong()).getBytes());
        while (x.length() <= numberOfDigits) {
            x += Base64.getEncoder().withoutPadding().encodeToString(("" + rnd.nextLong()).getBytes());
        }
        if(x.length() >= numberOfDigits) {
            // need to get x.subString(y) where y = x.length() - numberOfDigits
            x = x.substring(x.length() - numberOfDigits);
        }
        return x;
    }

    /**
     * Generates random text without digits based on the number of characters
     *
     * @param number
     * @return {@link String}
     */
    public String randomText(Object number) {
        int numberOfDigits = ((Number)number).intValue();
        String x = Base64.getEncoder().withoutPadding().encodeToString(("" + rnd.nextLong()).getBytes()).replaceAll("[0-9]", "");
        while (x.length() <= numberOfDigits) {
            x += Base64.getEncoder().withoutPadding().encodeToString(("" + rnd.nextLong()).getBytes()).replaceAll("[0-9]", "");
        }
        if(x.length() >= numberOfDigits) {
            // need to get x.subString(y) where y = x.length() - numberOfDigits
            x = x.substring(x.length() - numberOfDigits);
        }
        return x;
    }

    /**
     * Function to get whether the given string is number or not.
     *
     * @param strNum
     * @return
     */
    public boolean isNumber(String strNum) {
        if (strNum == null) {
            return false;
        }
        if (strNum == null) {
            return false;
        }
        String numberString = strNum.trim().replaceFirst("^0+(?!$)", "");
        if (numberString.contains(",")) {
            if(NumberUtils.isCreatable(numberString.replace(",", ""))){
                return true;
            }
        }
        return NumberUtils.isCreatable(numberString);
    }


    /**
     * Function to get the number from the given string. If number is not there, it returns null
     * Leading zeros are ignored
     *
     * @param str
     * @return
     */
    public Object number(Object str) {
        if (str == null) {
            return null;
        }
        if(str instanceof Number) {
            return str;
        }
        String strNum = str.toString().trim();
        String numberString = strNum.replaceFirst("^0+(?!$)" , "");
        if (NumberUtils.isCreatable(numberString)) {
            return convertToNumber(numberString);
        } else if (numberString.contains(",")) {
            if(NumberUtils.isCreatable(numberString.replace(",", ""))) {
                return convertToNumber(numberString.replace(",", ""));
            }
        }
        return null;
    }

    public static double round(Object value, int place)
    {
        if (value == null){
            throw new IllegalArgumentException(
                "Parameter value cannot be null. Input: " + value);
        }

        BigDecimal bd = null;
        if (value instanceof String)
        {
            try {
                bd = new BigDecimal((String) value);
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException(
                    "Unable to convert input '" + value + "' to a number.");
            }
        }
        else if (value instanceof Number){
            double val = ((Number)value).doubleValue();
            bd = BigDecimal.valueOf(val);
        }

        if (bd != null) {
            bd = bd.setScale(place, RoundingMode.HALF_UP);
            return bd.doubleValue();
        }

        throw new IllegalArgumentException(
            "Parameter value must be a Number or String representing a number. Input: " + value);
    }

    public Double getDouble(Object str) {
        Object o = number(str);
        if(o != null) {
            if(o instanceof Double == true) {
                return (Double)o;
            }
            else if(o instanceof Number) {
                Number n = (Number)o;
                return n==null?null:n.doubleValue();
            }
        }
        return null;
    }

    /**
     *
     * Function to get integer.
     *
     * @param str
     * @return
     */
    public Object integer(Object str) {
        if (str == null) {
            return null;
        }
        if(str instanceof Integer || str instanceof Long) {
            return str;
        }
        else if(str instanceof Number) {
            return ((Number) str).intValue();
        }
        String strNum = str.toString().trim();
        String numberString = strNum.replaceFirst("^0+(?!$)" , "");
        if (NumberUtils.isCreatable(numberString)) {
            return convertToInteger(numberString);
        } else if (numberString.contains(",")) {
            if(NumberUtils.isCreatable(numberString.replace(",", ""))) {
                return convertToInteger(numberString.replace(",", ""));
            }
        }
        return strNum;
    }

    public Object convertToNumber(String val) {
        if (val == null) {
            return null;
        }
        try {
            Number out = NumberUtils.createNumber(val);
            if (out == null) {
                return null;
            }
            if (out instanceof Double) {
                return out;
            } else if (out instanceof Integer || out instanceof Long) {
                return new Long(out.toString());
            } else {
                return new Double(out.toString());
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public Object convertToInteger(String val) {
        if (val == null) {
            return null;
        }
        Number out = NumberUtils.createNumber(val);
        if (out != null) {
            if (out instanceof Integer || out instanceof Long) {
                return out;
            } else {
                return (int) out.intValue();
            }
        } else {
            return null;
        }
    }
    
    public Object lookup(Map lookupTable, Object value) {
        return lookupOrDefault(lookupTable, value, null);
    }
    
    public Object lookupOrDefault(Map lookupTable, Object value, Object defaultValue) {
        String s1 = null;
        Number n1 = null;

        if(value instanceof String) {
            s1 = (String)value;
            // check if number exists
            Object numObj = number((String)value);
            if( numObj instanceof Number ) {
                n1 = (Number)numObj;
            }
        }
        else if(value instanceof Number) {
            n1 = (Number)value;
            s1 = value.toString();
        }
    	else {
            s1 = value.toString();
    	}

    	// now check the key and return the value accordingly
        if( lookupTable.containsKey(value) ) {
        	return lookupTable.getOrDefault(value, defaultValue);
        }
        else if( n1 != null && lookupTable.containsKey(n1) ) { // match exact number as key
        	return lookupTable.getOrDefault(n1, defaultValue);
        }
        else if( n1 != null && lookupTable.containsKey(n1.intValue()) ) {
            return lookupTable.getOrDefault(n1.intValue(), defaultValue);
        }
        else if( lookupTable.containsKey(s1) ) { // match exact as string
        	return lookupTable.getOrDefault(s1, defaultValue);
        }
        
        return defaultValue;
    }
    public Object lookupRange(Map lookupTable, Object value) {
        return lookupRange(lookupTable, value, null);
    }

    public Object lookupRange(Map lookupTable, Object value, Object defaultValue) {
        ArrayList<Object> keys = new ArrayList<Object>(lookupTable.keySet());
        keys.sort(new Comparator<Object>() {
            //Numbers are compared by value, everything else as strings
            @Override
            public int compare(Object o1, Object o2) {
                //Lets check if both are not nulls
                if (o1 != null && o2 != null) {
                    String s1 = null;
                    Number n1 = null;

                    if(o1 instanceof String) {
                        s1 = (String)o1;
                        // check if number exists
                        Object numObj = number((String)o1);
                        if( numObj instanceof Number ) {
                            n1 = (Number)numObj;
                        }
                    }
                    else if(o1 instanceof Number) {
                        n1 = (Number)o1;
                        s1 = o1.toString();
                    }
                    else {
                        s1 = o1.toString();
                    }
                    
                    String s2 = null;
                    Number n2 = null;
                    if(o2 instanceof String) {
                        s2 = (String)o2;
                        // check if number exists
                        Object numObj = number((String)o2);
                        if( numObj instanceof Number ) {
                            n2 = (Number)numObj;
                        }
                    }
                    else if(o2 instanceof Number) {
                        n2 = (Number)o2;
                        s2 = o2.toString();
                    }
                    else {
                        s2 = o2.toString();
                    }

                    double diff = 0;
                    if( n1 != null && n2 != null ) {
                        diff = n1.doubleValue() - n2.doubleValue();
                    }
                    else {
                        diff = s1.compareTo(s2);
                    }

                    if (diff > 0) {
                        return 1;
                    } else if (diff < 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                    
                }

                //Nulls are treated as equal
                return 0;
            }
        });
        Number numValue = null;
        String strValue = null;
        if(value instanceof String) {
            strValue = (String)value;
            Object numObj = number((String)value);
            if( numObj instanceof Number ) {
                numValue = (Number)numObj;
            }
        }
        else if(value instanceof Number) {
            numValue = (Number)value;
            strValue = numValue.toString();
        }
            
        Object targetKey = null;

        Double num1 = numValue==null?0:numValue.doubleValue();
        
        for(int i = keys.size() - 1; i >= 0; i--) {
            Object currentKey = keys.get(i);//Get the Map keys from last
            
            double comp = -1;
            // Check if both string or number and compare
            if (currentKey instanceof Number) {
                double num2 = ((Number)currentKey).doubleValue();
                comp = num2 - num1;
            } else if (currentKey instanceof String) {//Otherwise compare as string
                String str2 = (String) currentKey;
                comp = str2.compareTo(strValue);
            }
            
            if( comp > 0 ) {//Key is greater than the input value, keep looking at the lower keys
            }
            else if( comp <= 0 ) {//First key not greater than the input value is the target
                targetKey = currentKey;
                break;
            } else if( comp < 0) {
                break;
            }
        }
        
        if(targetKey!=null) {
            return lookupTable.get(targetKey);
        } else {
            return defaultValue;
        }
    }
    
    public Object regexExtract(Object pSource, String regExPattern, Integer groupNumber) {
        String source = pSource == null ? null : pSource instanceof String ? (String)pSource : pSource.toString();
        if(groupNumber == null) {
            groupNumber = 1;
        }
        Pattern pattern = Pattern.compile(regExPattern);
        Matcher matcher = pattern.matcher(source);
        String ret = findMatchByGroupNumber(matcher, groupNumber);

        if(ret == null) {
           matcher = pattern.matcher(source);
           if(matcher.find()) {
              try{
                  ret = matcher.group(groupNumber);
              } catch (Exception e) {
              }
           }
        }

        return ret;
    }

    private String findMatchByGroupNumber(Matcher matcher, Integer groupNumber) {
        int counter = 0;
        while (matcher.find()) {
           if(matcher.groupCount() == 0) {
                  counter++;
                  if(counter == groupNumber) {
                     return matcher.group();
                  }
           } else if(groupNumber <= matcher.groupCount()) {
              return matcher.group(groupNumber);
           }
        }
        return null;
    }
    
    /**
     * Returns true if the whole string matches for given pattern
     * 
     * @param pSource
     * @param regExPattern
     * @return
     */
    public Object regexMatches(Object pSource, String regExPattern) {
        String source = pSource == null ? null : pSource instanceof String ? (String)pSource : pSource.toString();

        return source.matches(regExPattern);
    }

    /**
     * Randomly picks one item from the given items
     *
     * @param values
     * @return
     */
    public Object randomFrom(Object... values) {
        if(values != null && values.length > 0) {
            int len = values.length;
            int index = (int) (Math.random() * len);
            return values[index];
        }
        return null;
    }

    /**
     * Function to get the current Version of the AUT for the transaction
     *
     * @return {@link String}
     */
    public String tacAutVersion() {
        return tacAutVersion(null);
    }

    /**
     * Function to get the current Version of the AUT for the transaction for given project
     *
     * @param projectCode
     * @return
     */
    public String tacAutVersion(String projectCode) {
        String ret = tacAutVersionInternal(projectCode, null);
        return ret;
    }

    /**
     * Function to check whether the given version is a current Version of the AUT for the given project
     *
     * @param projectCode
     * @param projectVersion
     * @return
     */
    public boolean tacHasAutVersion(String projectCode, String projectVersion) {
        if(projectCode == null || projectVersion == null) {
            return false;
        }
        String ret = tacAutVersionInternal(projectCode, projectVersion);
        if(ret == null) {
            return false;
        } else {
            return projectVersion.equalsIgnoreCase(ret);
        }
    }

    String tacAutVersionInternal(String projectCode, String projectVersion) {
        String ret = "";
        JexlContext ctx = JexlEngine.getThreadContext();
        String key = "tac_all_aut_versions";
        if(projectCode == null) {
            if(ctx!=null && ctx.has("tac_aut_version")) {
                key = "tac_aut_version";
            }
        }
        else {
            if(ctx!=null && ctx.has("tac_all_aut_versions") == false && ctx.has("tac_aut_version")) {
                key = "tac_aut_version";
            }
        }
        if(ctx!=null && ctx.has(key)) {
            Pattern p = Pattern.compile("[,]?(?<version>[^(]+)\\((?<project>[^)]+)\\)");
            Matcher m = p.matcher(CommonUtility.getAsString(ctx.get(key)));
            while(m.find()) {
                if(m.group("version")!=null) {
                    String version = m.group("version");
                    String project = m.group("project");
                    if((projectCode == null || project.equalsIgnoreCase(projectCode)) && (projectVersion==null||version.equalsIgnoreCase(projectVersion))) {
                        ret = version;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public enum CompareMethod {
        AFTER,
        BEFORE;
    }

    public List<String> convertAllToLowercase(List<String> versionOrders) {
        if (versionOrders != null) {
            return versionOrders.stream().map(String::toLowerCase).collect(Collectors.toList());
        } else {
            return new ArrayList<>();
        }
    }


    protected boolean compareVersions(CompareMethod method, String projectCode, String currentVersion, String version, List<String> versionOrders) {
        if(versionOrders == null || versionOrders.isEmpty()) {
            logger.debug("Version orders is empty for projectCode : {}, givenVersion : {}, currentVersion : {}.", projectCode, version, currentVersion);
            return false;
        }
        String currentVersionLowerCase = StringUtils.lowerCase(currentVersion);
        String versionLowerCase = StringUtils.lowerCase(version);
        int currentOrder = versionOrders.indexOf(currentVersionLowerCase);
        int versionOrder = versionOrders.indexOf(versionLowerCase);
        logger.debug("tacAutVersionIs{}( {}, {}) : currentOrderNo = {}, givenOrderNo : {}", method, projectCode, version, currentOrder,
                versionOrder);

        if (currentOrder == -1 || versionOrder == -1) {
            return false;
        }

        if (CompareMethod.BEFORE.equals(method)) {
            return (currentOrder < versionOrder);
        } else if (CompareMethod.AFTER.equals(method)) {
            return (currentOrder > versionOrder);
        } else {
            throw new TACException("No such ComparisonMethod : " + method);
        }

    }

    public String formatNumber(Number number, String pattern) {
        String ret = null;

        if(pattern==null || pattern.trim().length()==0) {
            ret = pattern;
        } else {
            ret = new DecimalFormat(pattern).format(number);
        }

        return ret;
    }

    public String formatNumber(String numberAsText, String pattern) {
        String ret = null;

        ret = formatNumber((Number)number(numberAsText), pattern);

        return ret;
    }

    /**
     * Function to check whether the input object is not available in the values. Both input and values can be of any Object type
     *
     * @param inputValue
     * @param values
     * @return
     */
    public boolean notInList(Object inputValue, Object... values) {
        return !inList(inputValue, values);
    }

    /**
     * Function to check whether the input object is avilable in the values. Both input and values can be of any Object type
     *
     * @param inputValue
     * @param values
     * @return
     */
    public boolean inList(Object inputValue, Object... values) {
        boolean ret = false;
        if(inputValue != null) {
            Double input1 = null;
            String input2 = null;
            if(inputValue instanceof Number) {
                input1 = ((Number) inputValue).doubleValue();
                input2 = ((Number) inputValue).toString();
            }
            else {
                input2 = inputValue.toString();
            }

            for (Object val : values) {
                if (val != null) {
                    boolean compareAsNumber = false;
                    if (input1 != null && val instanceof Number) {
                        compareAsNumber = true;
                    }
                    if (compareAsNumber) {
                        Double dVal = ((Number) val).doubleValue();
                        if(dVal.equals(input1)) {
                            ret = true;
                        }
                    }
                    else {
                        String sVal = val.toString();
                        if(input2.equals(sVal)) {
                            ret = true;
                        }
                    }
                    if (ret) {
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Function to get the index of the specified value from the list
     *
     * @param value
     * @param values
     * @return
     */
    public int getIndex(Object value, Object... values) {
        if(values != null && values.length == 0) {
            logger.info("No items found in the list.");
            return -1;
        }
        if(value == null){
            logger.info("Search Item is null. Please provide non null value.");
            return -1;
        }
        else if(value != null && values != null && values.length > 0 ) {
            List<Object> list = null;
            // If the first item is a List, search in it and ignore the remaining items
            if(values[0] instanceof List) {
                logger.info("The first element is found as List in varargs. So, Subsequent elements are ignored.");
                list = (List) values[0];
            } else {
                list = Arrays.asList(values);
            }
            logger.info("Input List => {}", list);
            logger.info("Value {} is found at index => {}.", value, list.indexOf(value));
            return list.indexOf(value);
        } else{
            return -1;
        }

    }

    /**
     * Generates SIN number randomly
     *
     * @return {@link String}
     */
    public String generateSIN() {
        return CustomExpressionsFaker.DEFAULT.sinNumber();
    }
    /**
     * Generates SIN number randomly
     *
     * @return {@link String}
     */
    public String generateSIN(Integer skipStarting) {
        return CustomExpressionsFaker.DEFAULT.sinNumber(skipStarting);
    }

    /**
     * Generates SSN number randomly
     *
     * @return {@link String}
     */
    public String generateSSN() {
        return CustomExpressionsFaker.DEFAULT.ssnNumber();
    }

    /**
     * All special characters are escaped
     * @param name
     * @return
     */
    public String escapeRegExp(String name) {
        if(name==null) {
            return null;
        } else {
            return name.replace("\\", "\\\\")
                    .replace("^", "\\^")
                    .replace("$", "\\$")
                    .replace(".", "\\.")
                    .replace("|", "\\|")
                    .replace("?", "\\?")
                    .replace("*", "\\*")
                    .replace("+", "\\+")
                    .replace("(", "\\(")
                    .replace(")", "\\)")
                    .replace("[", "\\[")
                    .replace("]", "\\]")
                    .replace("{", "\\{")
                    .replace("}", "\\}");
        }
    }

    public String escapeRegExpForValue(String value) {
        if(value==null) {
            return null;
        } else {
            return value.replace("\\", "\\\\")
                    .replace("$", "\\$");
        }
    }

    /**
     * Sorts the List of dataItems and returns both actual List and Sorted List in the format of 2D Array List.
     *
     * @param dataItems
     * @param caseSensitiveInd
     * @return List
     */
    private List<String>[] sortInternal(List<Object> dataItems, boolean caseSensitiveInd) {
        List<String>[] ret = new ArrayList[2];
        //Avoid nulls to throw an exception not support nulls.
        List<String> strings = dataItems.stream().map(item -> item == null ? null : item.toString()).collect(Collectors.toList());
        List<String> sortedList = strings.stream()
                .sorted(Comparator.nullsLast((e1, e2) -> caseSensitiveInd ? e1.compareTo(e2) : e1.toLowerCase().compareTo(e2.toLowerCase())))
                .collect(Collectors.toList());
        logger.info("Sorted list {}", sortedList);
        ret[0] = strings;
        ret[1] = sortedList;
        return ret;
    }

    public Object uuid() {
        return UUID.randomUUID();
    }

    public List<Object> list(Object... dataItems) {
        if( dataItems == null || dataItems.length == 0 ) {
            return new ArrayList<>();
        } else {
            return Arrays.asList(dataItems);
        }
    }

    /**
     * Checks whether the given input items are sorted or not.
     *
     * @param dataItems
     * @return boolean
     */
    public boolean isSorted(Object... dataItems) {
        if (dataItems == null || dataItems.length <= 1 ) {
            return true;
        } else {
            if(dataItems[0] instanceof List) {
                return isSorted((List<Object>) dataItems[0]);
            }
            else
            {
            return isSorted(Arrays.asList(dataItems));
            }
        }
    }

    /**
     * Checks whether the given List is sorted or not.
     *
     * @param dataItems
     * @return boolean
     */
    public boolean isSorted(List<Object> dataItems) {
        return isSortedInternal(dataItems, false);
    }

    /**
     * Checks whether the given List is sorted or not, comparing with Case-Sensitivity.
     *
     * @param dataItems
     * @return boolean
     */
    public boolean isSortedCaseSensitive(List<Object> dataItems) {
        return isSortedInternal(dataItems, true);
    }

    /**
     * Checks whether the given input List is sorted or not.
     *
     * @param dataItems
     * @param caseSensitiveInd
     * @return boolean
     */
    private boolean isSortedInternal(List<Object> dataItems, boolean caseSensitiveInd) {
        if (dataItems == null || dataItems.size() <= 1) {
            return true;
        } else {
            boolean isSorted = false;
            List<String>[] ret = sortInternal(dataItems, caseSensitiveInd);
            List<String> strings = ret[0];
            List<String> sortedList = ret[1];
            isSorted = strings.equals(sortedList) ? true : false;
            return isSorted;
        }
    }

    /**
     * Sorts the given items. Takes the input items as String, Number or Date. Uses non case sensitive comparison. If the data is having mixed types, it will convert
     * all to String and sort them.
     *
     * @param dataItems
     * @return List
     */
    public List<String> sort(Object... dataItems) {
        if( dataItems == null || dataItems.length == 0 ) {
            return new ArrayList<>();
        } else {
            return sort(Arrays.asList(dataItems));
        }
    }

    /**
     * Sorts the given List. Takes the input List items as String, Number or Date. Uses non case sensitive comparison. If the data is having mixed types,
     * it will convert all to String and sort them.
     *
     * @param dataItems
     * @return List
     */
    public List<String> sort(List<Object> dataItems) {
        return validateSortArgs(dataItems, false);
    }

    /**
     * Sorts the given items. Takes the input items as String, Number or Date. Uses case sensitive comparison. If the data is having mixed types,
     * it will convert all to String and sort them.
     *
     * @param dataItems
     * @return List
     */
    public List<String> sortCaseSensitive(List<Object> dataItems) {
        return validateSortArgs(dataItems, true);
    }

    private List<String> validateSortArgs(List<Object> dataItems, boolean caseSensitiveInd) {
        if (dataItems == null) {
            return new ArrayList<>();
        } else if (dataItems.size() <= 1) {
            return dataItems.stream().map(item -> item == null ? null : item.toString()).collect(Collectors.toList());
        } else {
            List<String>[] ret = sortInternal(dataItems, caseSensitiveInd);
            List<String> sortedList = new ArrayList<>();
            sortedList.addAll(ret[1]);
            return sortedList;
        }
    }

    /**
     * Sorts the List of dataItems and returns both actual List and Sorted List in the format of 2D Array List.
     *
     * @param dataItems
     * @return List
     */
    private List<Number>[] sortNumberInternal(List<Object> dataItems) {
        List<Number> numbers = dataItems.stream().map(item -> (Number) CustomExpressions.DEFAULT.number(item)).collect(Collectors.toList());
        List<Number> sortedList = numbers.stream().sorted(Comparator.nullsLast((e1, e2) -> new Double(e1.doubleValue()).compareTo(new Double(e2.doubleValue())))).collect(Collectors.toList());
        List<Number>[] ret = new ArrayList[2];
        ret[0] = numbers;
        ret[1] = sortedList;
        return ret;
    }

    /**
     * Checks whether the given input List is sorted or not.
     *
     * @param dataItems
     * @return boolean
     */
    public boolean isSortedNumber(Object... dataItems) {
        if (dataItems == null || dataItems.length <= 1) {
            return true;
        } else {
            return isSortedNumber(list(dataItems));
        }
    }

    /**
     * Checks whether given List is sorted or not.
     *
     * @param dataItems
     * @return boolean
     */
    public boolean isSortedNumber(List<Object> dataItems) {
        if (dataItems == null || dataItems.size() <= 1) {
            return true;
        } else {
            boolean isSorted = false;
            List<Number>[] ret = sortNumberInternal(dataItems);
            List<Number> numbers = ret[0];
            List<Number> sortedList = ret[1];
            isSorted = numbers.equals(sortedList);
            return isSorted;
        }
    }

    /**
     * Sorts the given Array. Takes the input items as Number.
     *
     * @param dataItems
     * @return List
     */
    public List<Number> sortNumber(Object... dataItems) {
        if (dataItems == null || dataItems.length == 0) {
            return new ArrayList<>();
        } else {
            return sortNumber(list(dataItems));
        }
    }

    /**
     * Sorts the given List. Takes the input items as Number.
     *
     * @param dataItems
     * @return List
     */
    public List<Number> sortNumber(List<Object> dataItems) {
        if (dataItems == null || dataItems.size() == 0) {
            return new ArrayList<>();
        } else {
            List<Number>[] ret = sortNumberInternal(dataItems);
            List<Number> sortedList = ret[1];
            logger.info("Sorted Number : {}", sortedList);
            return sortedList;
        }
    }

    /**
     * Sorts the List of dataItems and returns both actual List and Sorted List in the format of 2D Array List.
     *
     * @param dataItems
     * @param dateFormat
     * @return List
     */
    private List<Date>[] sortDateInternal(List<Object> dataItems, String dateFormat) {
        List<Date> dates = dataItems.stream().map(item -> CustomExpressions.DEFAULT.parseDate(item, dateFormat)).collect(Collectors.toList());
        List<Date> sortedList = dates.stream().sorted(Comparator.nullsLast((e1, e2) -> e1.compareTo(e2))).collect(Collectors.toList());
        List<Date>[] ret = new ArrayList[2];
        ret[0] = dates;
        ret[1] = sortedList;
        logger.info("Sorted date : {}", sortedList);
        return ret;
    }

    /**
     * Checks whether the given input List is sorted or not.
     *
     * @param dataItems
     * @return boolean
     */
    public boolean isSortedDate(String dateFormat, Object... dataItems) {
        if (dataItems == null || dataItems.length <= 1) {
            return true;
        } else {
            return isSortedDate(dateFormat, list(dataItems));
        }
    }

    /**
     * Checks whether given List is sorted or not.
     *
     * @param dataItems
     * @param dateFormat
     * @return boolean
     */
    public boolean isSortedDate(String dateFormat, List<Object> dataItems) {
        if (dataItems == null || dataItems.size() <= 1) {
            return true;
        } else {
            boolean isSorted = false;
            List<Date>[] ret = sortDateInternal(dataItems, dateFormat);
            List<Date> dates = ret[0];
            List<Date> sortedList = ret[1];
            isSorted = dates.equals(sortedList);
            return isSorted;
        }
    }

    /**
     * Checks whether the given List is sorted or not.
     * @deprecated
     * @param dataItems
     * @param dateFormat
     * @return boolean
     */
    @Deprecated
    public boolean isSortedDate( List<Object> dataItems, String dateFormat ) {
        return isSortedDate(dateFormat, dataItems);
    }

    /**
     * Sorts the given Array. Takes the input items as Date.
     *
     * @param dateFormat
     * @param dataItems
     * @return List
     */
    public List<Date> sortDate(String dateFormat, Object... dataItems) {
        if (dataItems == null || dataItems.length == 0) {
            return new ArrayList<>();
        } else {
            return sortDate(dateFormat, list(dataItems));
        }
    }

    /**
     * Sorts the given List. Takes the input items as Date.
     *
     * @param dateFormat
     * @param dataItems
     * @return List
     */
    public List<Date> sortDate(String dateFormat, List<Object> dataItems) {
        if (dataItems == null || dataItems.size() == 0) {
            return new ArrayList<Date>();
        } else {
            List<Date>[] ret = sortDateInternal(dataItems, dateFormat);
            List<Date> sortedList = ret[1];
            return sortedList;
        }
    }

    /**
     * Sorts the given Array. Takes the input items as Date.
     *
     * @deprecated
     * @param dataItems
     * @param dateFormat
     * @return List
     */
    @Deprecated
    public List<Date> sortDate(List<Object> dataItems, String dateFormat) {
        return sortDate(dateFormat, dataItems);
    }

    /**
     * Reverses the given input. If the first item is an array, only that array is used and the other items are ignored.
     * Items given in the "tac:json:[]" format are converted to a list before reversing.
     *
     * @param dataItems
     * @return List
     */
    public List<Object> reverse(Object... dataItems) {
        if( dataItems == null || dataItems.length == 0 ) {
            return new ArrayList<>();
        } else {
            if(dataItems[0] instanceof Object[]) {
                //If the List item is of Object[] type, then use just that. No need to do anything
                logger.info("The first element is found as List in varargs. So, Subsequent elements are ignored.");
                dataItems = (Object[])dataItems[0];
            } else if (CommonUtility.getAsString(Arrays.asList(dataItems[0])).contains("tac:json:")) {
                //If the List item is a JSON item, then do the following.
                List<String> lst = ListUtility.getListOfValuesFromString(dataItems[0]);
                dataItems = lst.toArray();
            }
            if(CommonUtility.getAsString(Arrays.asList(dataItems)).contains("tac:json:")) {
                List<String> lst = ListUtility.getListOfValuesFromString(dataItems);
                List<Object> objList = new ArrayList<>(lst);
                return reverse(list(objList));
            } else {
                return reverse(list(dataItems));
            }
        }
    }

    /**
     * Reverse the give input list.
     *
     * @param dataItems
     * @return List
     */
    public List<Object> reverse(List<Object> dataItems) {
        List<Object> ret = new ArrayList<>(dataItems);
        Collections.reverse(ret);
        logger.info("Reversed List : {}", ret);
        return ret;
    }

    private enum AggFunction {
        SUM,
        COUNT,
        AVERAGE,
        MIN,
        MAX
    }

    private Number aggregate(AggFunction aggFunction, List<Object> dataItems) {
        boolean isAnyDouble = false;
        if (dataItems != null && dataItems.size() != 0) {
            Number ret = null;
            Double sum = new Double(0);
            Double min = Double.NaN;
            Double max = Double.NaN;
            int count = 0;

            for (Object o : dataItems) {
                Number n = (Number) number(o);
                if (n != null) {
                    if (!isAnyDouble && n instanceof Double) {
                        isAnyDouble = true;
                    }

                    count++;
                    if (aggFunction == AggFunction.COUNT) {
                        continue;
                    }

                    if (aggFunction == AggFunction.SUM || aggFunction == AggFunction.AVERAGE) {
                        sum = sum + n.doubleValue();
                        continue;
                    }

                    if (aggFunction == AggFunction.MIN) {
                        if (min.isNaN()) {
                            min = n.doubleValue();
                            continue;
                        }

                        min = Double.min(min, n.doubleValue());
                        continue;
                    }

                    if (aggFunction == AggFunction.MAX) {
                        if (max.isNaN()) {
                            max = n.doubleValue();
                            continue;
                        }

                        max = Double.max(max, n.doubleValue());
                        continue;
                    }

                }
            }

            if (aggFunction == AggFunction.COUNT) {
                ret = new Integer(count);
                isAnyDouble = false;
            } else if (aggFunction == AggFunction.SUM) {
                ret = sum;
            } else if (aggFunction == AggFunction.AVERAGE) {
                if(count == 0) {
                    ret = null;
                } else {
                    ret = sum / count;
                }
                isAnyDouble = true;
            } else if (aggFunction == AggFunction.MIN) {
                ret = min;
            } else if (aggFunction == AggFunction.MAX) {
                ret = max;
            }

            if (ret instanceof Double) {
                if (((Double) ret).isNaN()) {
                    return null;
                }
            }

            if (!isAnyDouble && ret != null) {
                return ret.longValue();
            } else {
                return ret;
            }

        } else {
            if (aggFunction == AggFunction.MIN || aggFunction == AggFunction.MAX) {
                return null;
            } else {
                return new Long(0);
            }
        }
    }

    /**
     * Sum all the items available in the given Object. Items should be of Number type
     *
     * @param dataItems
     * @return
     */
    public Number sum(Object... dataItems) {
        return sum(list(dataItems));
    }

    /**
     * Sum all the items available in the given Object. Items should be of Number type
     *
     * @param dataItems
     * @return
     */
    public Number sum(List<Object> dataItems) {
        return aggregate(AggFunction.SUM, dataItems);
    }

    /**
     * Average of all the items available in the given Object. Items should be of Number type
     *
     * @param dataItems
     * @return
     */
    public Number average(Object... dataItems) {
        return average(list(dataItems));
    }

    /**
     * Average of all the items available in the given Object. Items should be of Number type
     *
     * @param dataItems
     * @return
     */
    public Number average(List<Object> dataItems) {
        return aggregate(AggFunction.AVERAGE, dataItems);
    }

    /**
     * Average of all the items available in the given Object. Items should be of Number type
     *
     * @param dataItems
     * @return
     */
    public Number avg(Object... dataItems) {
        return average(list(dataItems));
    }
    
    /**
     * Average of all the items available in the given Object. Items should be of Number type
     *
     * @param dataItems
     * @return
     */
    public Number avg(List<Object> dataItems) {
        return average(dataItems);
    }
    /**
     * Min of all the items available in the given Object. Items should be of Number type
     *
     * @param dataItems
     * @return
     */
    public Number min(Object... dataItems) {
        return min(list(dataItems));
    }

    /**
     * Min of all the items available in the given Object. Items should be of Number type
     *
     * @param dataItems
     * @return
     */
    public Number min(List<Object> dataItems) {
        return aggregate(AggFunction.MIN, dataItems);
    }

    /**
     * Max of all the items available in the given Object. Items should be of Number type
     *
     * @param dataItems
     * @return
     */
    public Number max(Object... dataItems) {
        return max(list(dataItems));
    }

    /**
     * Max of all the items available in the given Object. Items should be of Number type
     *
     * @param dataItems
     * @return
     */
    public Number max(List<Object> dataItems) {
        return aggregate(AggFunction.MAX, dataItems);
    }

    /**
     * Count of all the items available in the given Object. Items should be of Number type
     *
     * @param dataItems
     * @return
     */
    public Number count(Object... dataItems) {
        return count(list(dataItems));
    }

    /**
     * Count of all the items available in the given Object. Items should be of Number type
     *
     * @param dataItems
     * @return
     */
    public Number count(List<Object> dataItems) {
        return aggregate(AggFunction.COUNT, dataItems);
    }

    public static boolean checkListEquivalence(Object list1, Object list2) {
        if( list1 instanceof Collection && list2 instanceof Collection ) {
            return checkListEquivalence((Collection)list1, (Collection)list2);
        }
        
        // String values are converted to Lists before they are compared
        if((list1 instanceof String ||  list2 instanceof String)) {
            List<String> strList1 = new ArrayList<>();
            List<String> strList2 = new ArrayList<>();
            try {
                strList1 = ListUtility.getListOfValuesFromString(list1);
                strList2 = ListUtility.getListOfValuesFromString(list2);
            }catch (Exception e) {
                throw new TACException(e);
            }            
            return checkListEquivalence(strList1, strList2 );
        }
        
        return list1.equals(list2);
    }
    
    /** Function that compares two lists by its items.
     * It returns true only in case of order of items in these two lists are same.
     * It works for lists of other types also (String, Numbers, Date etc.)
     *     
     *
     * @param list1 list1 object to be compared
     * @param list2 list2 object to be compared
     * @return boolean value whether the lists are equivalent or not
     */
    @SuppressWarnings("rawtypes")
    public static boolean checkListEquivalence(Collection list1, Collection list2) {
        logger.info("list1: {}", list1);
        logger.info("list2: {}", list2);
            
        if(list1 == list2) {
            return true;
        }   
        @SuppressWarnings({ "rawtypes" })
        Collection c1 = list1;
        @SuppressWarnings("rawtypes")
        Collection c2 = list2;
        
        if (c1 == null || c2 == null) {
            logger.info(c1 == null ? "The provided list1 is null" : "The provided list2 is null");
            return false;
        } else if (c1.size() <= 0 || c2.size() <= 0) {
            if (c1.size() > 0 && c2.size() == 0) {
                logger.info("List1 having values, but list2 is empty");
            } else {
                logger.info("List2 having values, but list1 is empty");
            }
            return false;
        } else {
            Iterator it1 = c1.iterator();
            Iterator it2 = c2.iterator();

            Object obj1 = null;
            Object obj2 = null;
        
            int index=0;
            while(it1.hasNext() && it2.hasNext()){
                obj1 = it1.next();
                obj2 = it2.next();
                if(obj1==null?obj2!=null:!obj1.equals(obj2)) {
                    if(obj1==null) {
                        logger.info("Item at index - {} from list1 is null.", index);
                    } else if(obj2==null) {
                        logger.info("Item at index - {} from list2 is null.", index);
                    } else if(!obj1.equals(obj2)) {
                        logger.info("Item = '{}' from list1 and Item = '{}' from list2 at index - {} are not same.", obj1, obj2, index);
                    }
                    return false;
                }
                index++;
            }
            
            int currentIndex = index+1;
            boolean i1_hasNextInd = it1.hasNext();
            boolean i2_hasNextInd = it2.hasNext();
    
            if(i1_hasNextInd && !i2_hasNextInd) {
                logger.info(String.format("No Items found in list2 at index - %1$s. Next Item in list1 at index - %1$s is '%2$s'.", currentIndex, it1.next()));
            } else if(!i1_hasNextInd && i2_hasNextInd) {
                logger.info(String.format("No Items found in list1 at index - %1$s. Next Item in list2 at index - %1$s is '%2$s'.", currentIndex, it2.next()));
            }
            
            if(i1_hasNextInd || i2_hasNextInd) {
                return false;
            }
        }
        return true;
    }
    
    
    /** Function that sorts list of items based on a regex pattern. 
     * It compares each group of regex pattern including its repetitions and sorts the list based on the values of groups.
     *     
     * @param dataItems input to be sorted based on regex
     * @param patternString regex pattern used for sorting
     * @return sorted data item list
     */
    public List<String> regexSort(List<Object> dataItems, String patternString) {
        Object[] sortingColumns = {};
        return validateRegexSortArgs(dataItems, patternString, false, sortingColumns);
    }

    /** Function that sorts list of items based on a regex pattern and sorting columns. 
     * It compares each group of regex pattern including its repetitions and sorts the list based on hierarchy of sorting columns and other basic rules.
     *     
     * @param dataItems input to be sorted based on regex
     * @param patternString regex pattern used for sorting
     * @param sortingColumns sorting columns that are explicitly required to be considered (+ -> ascending, - -> descending; if not specified visual left to right columns in that order)
     * @return sorted data item list
     */
    public List<String> regexSort(List<Object> dataItems, String patternString, Object... sortingColumns) {
        return validateRegexSortArgs(dataItems, patternString, false, sortingColumns);
    }
    
    /** Function that sorts list of items based on a regex pattern with case sensitivity and sorting columns. 
     * It compares each group of regex pattern including its repetitions and sorts the list based on hierarchy of sorting columns and other basic rules.
     *     
     * @param dataItems input to be sorted based on regex
     * @param patternString regex pattern used for sorting
     * @param sortingColumns sorting columns that are explicitly required to be considered (+ -> ascending, - -> descending; if not specified visual left to right columns in that order)
     * @return sorted data item list
     */
    public List<String> regexSortCaseSensitive(List<Object> dataItems, String patternString, Object... sortingColumns) {
        return validateRegexSortArgs(dataItems, patternString, true, sortingColumns);
    }
    
    private List<String> validateRegexSortArgs(List<Object> dataItems, String patternString, boolean caseSensitiveInd, Object... sortingColumns) {
        if (dataItems == null) {
            return new ArrayList<>();
        } else if (dataItems.size() <= 1) {
            return dataItems.stream().map(item -> item == null ? null : item.toString()).collect(Collectors.toList());
        } else 
        {
            List<Object> sortingColumnsList = Arrays.asList(sortingColumns);
            List<String>[] ret = regexSortInternal(dataItems, patternString, caseSensitiveInd, sortingColumnsList);
            List<String> sortedList = new ArrayList<>();
            sortedList.addAll(ret[1]);
            return sortedList;
        }
    }

    /** Function that sorts list of items based on a regex pattern and sorting columns. 
     * It compares each group of regex pattern including its repetitions and sorts the list based on hierarchy of sorting columns and other basic rules.
     *     
     * @param dataItems input to be sorted based on regex
     * @param patternStr regex pattern used for sorting
     * @param caseSensitiveInd case sensitive functionality
     * @param intList2 sorting columns that are explicitly required to be considered (+ -> ascending, - -> descending; if not specified visual left to right columns in that order)
     * @return original and sorted data item lists
     */
    public List<String>[] regexSortInternal(List<Object> dataItems, String patternStr, boolean caseSensitiveInd, List<Object> intList2) {
        List<Object> sortingIndexList = new ArrayList<>(intList2);
        List<String>[] ret = new ArrayList[2];
        List<List<String>> array = new ArrayList<>();
        List<String> originalList = new ArrayList<>();
        List<String> sortedList = new ArrayList<>();
        
        List<Object> tempIndexList = new ArrayList<>();
        
        try {
            @SuppressWarnings("unused")
            Pattern testPattern = Pattern.compile(patternStr);
        } catch (PatternSyntaxException e) {
            throw new TACException("The provided pattern is not valid. Please provide the valid pattern.");
        }
        
        for (int i = 0; i < dataItems.size(); i++) {
            List<String> valuesListTemp = new ArrayList<>();
            originalList.add(dataItems.get(i) == null ? null : CommonUtility.getAsString(dataItems.get(i)));
            Pattern pattern = Pattern.compile(patternStr);     
            if(dataItems.get(i) != null) {
                Matcher matcher = pattern.matcher(dataItems.get(i) == null ? "" : CommonUtility.getAsString(dataItems.get(i)));
                if(matcher.groupCount() > 0) { //check if grouping is available
                    if(matcher.matches()) {
                        for (int j = 1; j <= matcher.groupCount(); j++) {
                            //Adding all group indices to temp list if sorting column list is not available
                            if(sortingIndexList.isEmpty() && !tempIndexList.contains(j)) {
                                tempIndexList.add(j);
                            }
                            String groupValue = matcher.group(j) != null ? matcher.group(j).replaceAll("\\(|\\)", "") : "";
                            valuesListTemp.add(groupValue == null ? "" : groupValue.trim());
                        }
                    }
                } else {
                    valuesListTemp.add(dataItems.get(i) == null ? null : CommonUtility.getAsString(dataItems.get(i))); //same value is added if no group is mentioned instead of empty string
                }
            } else {
                for (int j = 1; j <= pattern.matcher("").groupCount(); j++) {
                    //For null dataItems - add null values for each group to keep the size of the original groups
                    valuesListTemp.add(null);
                }
            }
            valuesListTemp.add(String.valueOf(i+1)); //used to get the original index for display purpose in case of multiple similar data
            if (!CommonUtility.isEmpty(valuesListTemp)) {
                array.add(valuesListTemp);
            }
        }
        
        if(sortingIndexList.size() == 0) {//If the sorting column is not provided explictly, then the columns are considered in their visual order
            sortingIndexList = new ArrayList<>(tempIndexList);
        }
        List<SortingIndexDetail> sortingIndexDetailList = SortingIndexDetail.getSortingIndexDetails(sortingIndexList); //generation of sorting index details
        
        Comparator<List<String>> customComparator = customComparator(sortingIndexDetailList, caseSensitiveInd);
        
        Collections.sort(array, customComparator);
        
        for (List<String> arr : array) {
            int index = Integer.valueOf(arr.get(arr.size() - 1));
            sortedList.add(originalList.get(index-1));
        }

        logger.info("pattern => {}", patternStr);
        logger.info("Input List => {}", originalList);
        logger.info("Sorted List => {}", sortedList);

        ret[0] = originalList;
        ret[1] = sortedList;
        return ret;
    }

    Comparator<List<String>> customComparator(List<SortingIndexDetail> sortingIndexDetailList, boolean caseSensitiveInd) {
        Comparator<List<String>> customComparator = (list1, list2) -> {
            int result = sortValuesBasedOnIndex(list1, list2, sortingIndexDetailList, caseSensitiveInd);
            return result;
        };
        return customComparator;
    }
    
    private int sortValuesBasedOnIndex(List<String> list1, List<String> list2, List<SortingIndexDetail> sortingIndexDetailList, boolean caseSensitiveInd) {
    	for (SortingIndexDetail sortingIndexDetail : sortingIndexDetailList) {
    		int columnIndex = sortingIndexDetail.getIndex();
    		int idx = 0;
    		/*positive and negative indexes both map to the same column; an index of 0 keeps idx at 0*/
    		if (columnIndex != 0) {
    			idx = (columnIndex < 0) ? Math.abs(columnIndex) - 1 : columnIndex - 1;
    		}
    		if(idx<=list1.size()-1&&idx<=list2.size()-1) {
    			String value1 = list1.get(idx);
                String value2 = list2.get(idx);
                if(CommonUtility.isEmpty(value1) && CommonUtility.isEmpty(value2)) {
                    continue;  //if both values are empty, then comparison will be skipped
                } else {
                    if(value1 == null) {
                        int val = columnIndex * 1;
                        return sortingIndexDetail.getNegate() ? -val :val; 
                    } else if(value2 == null) {
                        int val = columnIndex * -1;
                        return sortingIndexDetail.getNegate() ? -val :val;
                    } else {
                    	int result;
                    	if(sortingIndexDetail.getDataType()!=null) {
	                    	if(sortingIndexDetail.getDataType().equals("date")) {
	                    		result = sortDateInRegexSort(value1,value2,sortingIndexDetail);
	                    		
	                    	}else if(sortingIndexDetail.getDataType().equals("numeric")){
	                    		BigDecimal num1 = value1.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value1);
	                    		BigDecimal num2 = value2.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value2);
	                    		result = num1.compareTo(num2);
	                    	}
	                    	else {
	                    		result = sortTextValueInRegexSort(value1,value2,idx,caseSensitiveInd);
	                    	}
	                    	result = sortingIndexDetail.getNegate() ? -result : result;
                    	}
                    	else {
                    		result = sortTextValueInRegexSort(value1, value2, idx, caseSensitiveInd);
	                    	result = sortingIndexDetail.getNegate() ? -result : result;
                    	}
                    	if(result!=0) {
                    		return result;
                    	}
                    }
                }
    		} else {
    			throw new TACException("The specified sorting column does not exist in the provided pattern. Please double-check the column index or pattern provided.");
    		}
    	}
    	return 0;
    }
    
    

private int sortTextValueInRegexSort(String value1, String value2, int columnIndex, boolean caseSensitiveInd) {
	int result;
	if(CommonUtility.isEmpty(value1) && CommonUtility.isEmpty(value2)) {
        result = 0;  //if both values are empty, then comparison will be skipped
    } else if(value1 == null) {
        result = columnIndex * 1;
    } else if(value2 == null) {
    	result = columnIndex * -1;
    } else {
    	result = caseSensitiveInd ? value1.compareTo(value2) : value1.compareToIgnoreCase(value2);
    }
	return result;
}

private int sortDateInRegexSort(String value1, String value2, SortingIndexDetail sortingIndexDetail) {
    String pattern = sortingIndexDetail.getPattern();
    Date date1 = CustomExpressions.DEFAULT.parseDate(value1, pattern);
    Date date2 = CustomExpressions.DEFAULT.parseDate(value2, pattern);
    //given dates are compared and appropriate Integer values will be 
    //returned (0, 1 and -1)
    return date1.compareTo(date2); 
}

    /**
     * Not supported.
     *
     * @return {@link String}
     */
    public String generate() throws Exception {
        throw new UnsupportedOperationException();
    }

    public Object extractJsonValue(String json, String jsonPath)
    {
      Configuration cf = Configuration.builder()
      .options(Option.SUPPRESS_EXCEPTIONS).build();
      DocumentContext ctx = JsonPath.using(cf).parse(json);
      return ctx.read(jsonPath);
    }
    
    /**
     * Encrypt using AES of the data provided 
     * @param secretKey
     * @param value
     * @return
     */
    public String encrypt(String secretKey, String value) throws Exception {
        return encrypt(null, secretKey, value);
    }
 
    public String encrypt(String algorithm, String secretKey, String value) throws Exception {
        if(algorithm==null || algorithm.isEmpty()) {
            algorithm = "AES";
        }
        SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        byte[] encrypted = cipher.doFinal(value.getBytes());
        return Base64.getEncoder().encodeToString(encrypted);
    }
 
    /**
     * Decrypt using AES the data provided 
     * @param secretKey
     * @param encryptedValue
     * @return
     */
    public String decrypt(String secretKey, String encryptedValue) throws Exception {
        return decrypt(null, secretKey, encryptedValue);
    }
    public String decrypt(String algorithm, String secretKey, String encryptedValue) throws Exception {
        if(algorithm==null || algorithm.isEmpty()) {
            algorithm = "AES";
        }
        SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        byte[] decodedValue = Base64.getDecoder().decode(encryptedValue);
        byte[] decrypted = cipher.doFinal(decodedValue);
        return new String(decrypted);
    }
 
 
    public String hash(String value) throws NoSuchAlgorithmException {
        return hash("SHA-256", value);
    }

    public String hash(String algorithm, String value) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        byte[] hash = digest.digest(value.getBytes());
        StringBuilder hexString = new StringBuilder();
        
        for (byte b : hash) {
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }
    
    public String encodeBase64(String str) {
    	byte[] bytes = str.getBytes();
    	return Base64.getEncoder().encodeToString(bytes);
    }

    public String base64(String str) {
        return new String(Base64.getDecoder().decode(str));
    }

    /**
     * Returns the difference between two numbers, Integers will be returned as Long for type preserving else double
     * null values will be considered as 0
     * @param n1
     * @param n2
     * @return
     */
    public Number diff(Number n1, Number n2) {
        if(n1==null) {
            n1 = 0;
        }
        if(n2==null) {
            n2 = 0;
        }

        if((n1 instanceof Integer || n1 instanceof Long) && (n2 instanceof Integer || n2 instanceof Long)) {
            return n1.longValue() - n2.longValue();
        } else {
            return n1.doubleValue() - n2.doubleValue();
        }
    }
    
    /**
     * Returns the absolute difference between two numbers, Integers will be returned as Long for type preserving else double
     * null values will be considered as 0
     * @param n1
     * @param n2
     * @return
     */
    public Number absDiff(Number n1, Number n2) {
        return abs(diff(n1, n2));
    }
    
    public Number pctDiff(Number n1, Number n2) {
        if(n1==null) {
            n1 = 0;
        }
        if(n2==null) {
            n2 = 0;
        }
        if(n1.doubleValue()==n2.doubleValue()) {
            // If both are equal, than return 0%
            return 0D;
        }
        else if(n1.doubleValue()==0) {
            // If actual is 0 and expected is not equal to 0, than return -100 %
            return -100D;
        }
        else if(n2.doubleValue()==0) {
            // If expected is 0 and actual is not equal to 0, than return 100 %
            return 100D;
        } else {
            return Math.round(((n1.doubleValue() - n2.doubleValue())/n1.doubleValue())*10000D)/100D;
        }
    }
    
    public Number absPctDiff(Number n1, Number n2) {
        if(n1==null) {
            n1 = 0;
        }
        if(n2==null) {
            n2 = 0;
        }
        if(n1.doubleValue()==n2.doubleValue()) {
            // If both are equal, than return 0%  
            return 0D;
        }    
        else if(n1.doubleValue()==0 || n2.doubleValue()==0) {
            return 100D;//Either values (expected or actual) is always being 0, the positive return value is returned
        } else {
            return Math.round((Math.abs(n1.doubleValue() - n2.doubleValue())/n1.doubleValue())*10000D)/100D;
        }
    }
    public Number abs(Number n1) {
        if(n1==null) {
            return null;
        }
        if(n1 instanceof Integer || n1 instanceof Long) {
            return Math.abs(n1.longValue());
        } else {
            return Math.abs(n1.doubleValue());
        }
    }

    /**
     * Helper method that rounds the value after applying variance to the type of the input and keeps it within range
     *
     * @param originalInput
     * @param calculatedValue
     * @param lowerBound
     * @param upperBound
     * @return
     */
    private Number roundNumber(Number originalInput, double calculatedValue, double lowerBound, double upperBound) {
        Number finalResult = null;

        if (originalInput instanceof Integer) {
            // Round to the nearest integer for Integer type
            int result = (int) Math.round(calculatedValue);

            // Ensure result falls within bounds
            if (result < (int) lowerBound) {
                result = (int) lowerBound;
            } else if (result > (int) upperBound) {
                result = (int) upperBound;
            }

            finalResult = result;
        }
        else if (originalInput instanceof Long) {
            // Round to the nearest long for Long type
            long result = Math.round(calculatedValue);

            // Ensure result falls within bounds
            if (result < (long) lowerBound) {
                result = (long) lowerBound;
            } else if (result > (long) upperBound) {
                result = (long) upperBound;
            }

            finalResult = result;
        } else {
            double result = roundToSameDecimals(originalInput, calculatedValue);

            // Ensure result falls within bounds
            if (result < lowerBound) {
                result = lowerBound;
            } else if (result > upperBound) {
                result = upperBound;
            }

            finalResult = result;
        }
        return finalResult;
    }

    public Number applyVariancePct(Number number, double lowerEndVariancePercent, double higherEndVariancePercent) {

        Number ret = null;
        int counter = 3;
        while (counter > 0) {


            double lowerBound = number.doubleValue() * (1 - lowerEndVariancePercent / 100);
            double upperBound = number.doubleValue() * (1 + higherEndVariancePercent / 100);

            double randomValue = lowerBound + (upperBound - lowerBound) * rnd.nextDouble();

            ret = roundNumber(number, randomValue, lowerBound, upperBound);

            if (ret.doubleValue() >= lowerBound && ret.doubleValue() <= upperBound) {
                break;
            }

            counter--;
        }

        if (ret == null){
            ret = number;
        }

        return ret;
    }

    public Number applyVarianceValue(Number number, double lowerEndVarianceValue, double higherEndVarianceValue) {

        Number ret = null;
        int counter = 3;

        while (counter > 0) {

            double lowerBound = number.doubleValue() - lowerEndVarianceValue;
            double upperBound = number.doubleValue() + higherEndVarianceValue;
            double randomValue = lowerBound + (upperBound - lowerBound) * rnd.nextDouble();

            ret = roundNumber(number, randomValue, lowerBound, upperBound);


            if (ret.doubleValue() >= lowerBound && ret.doubleValue() <= upperBound) {
                break;
            }

            counter--;
        }

        if (ret == null){
            ret = number;
        }

        return ret;
    }

    private double roundToSameDecimals(Number original, double value) {
        // Get the number of decimal places in the original number
        String originalStr = original.toString();
        int decimalPlaces = originalStr.contains(".") ? originalStr.split("\\.")[1].length() : 0;

        // Round the result to the same number of decimal places as the original
        double scale = Math.pow(10, decimalPlaces);
        return Math.round(value * scale) / scale;
    }

    public Date applyVariancePct(Date date, double lowerEndVariancePercent, double higherEndVariancePercent) {
        long time = date.getTime();
        int counter = 3;

        while (counter > 0) {
            long lowerBound = (long) (time * (1 - lowerEndVariancePercent / 100));
            long upperBound = (long) (time * (1 + higherEndVariancePercent / 100));
            long randomTime = lowerBound + (long) ((upperBound - lowerBound) * rnd.nextDouble());

            if(randomTime >= lowerBound && randomTime <= upperBound){
                return new Date(randomTime);
            }

            counter--;
        }

        return date;
    }

    public Date applyVarianceValue(Date date, int lowerEndVarianceDays, int higherEndVarianceDays) {
        long time = date.getTime();
        int counter = 3;

        while (counter > 0) {
            long lowerBound = time - TimeUnit.DAYS.toMillis(lowerEndVarianceDays);
            long upperBound = time + TimeUnit.DAYS.toMillis(higherEndVarianceDays);
            long randomTime = lowerBound + (long) ((upperBound - lowerBound) * rnd.nextDouble());

            if(randomTime >= lowerBound && randomTime <= upperBound){
                return new Date(randomTime);
            }

            counter--;
        }

        return date;
    }

    public Number applyVariancePct(Number number, double variancePercent) {
        return applyVariancePct(number, variancePercent, variancePercent);
    }

    public Number applyVarianceValue(Number number, double varianceValue) {
        return applyVarianceValue(number, varianceValue, varianceValue);
    }

    public Date applyVariancePct(Date date, double variancePercent) {
        return applyVariancePct(date, variancePercent, variancePercent);
    }

    public Date applyVarianceValue(Date date, int varianceDays) {
        return applyVarianceValue(date, varianceDays, varianceDays);
    }

    /**
     * Returns whether the given value is whitespace, empty ("") or null.
     * <pre>
     * CustomExpressions.isBlank(null)      = true
     * CustomExpressions.isBlank("")        = true
     * CustomExpressions.isBlank(" ")       = true
     * CustomExpressions.isBlank("bob")     = false
     * CustomExpressions.isBlank("  bob  ") = false
     * CustomExpressions.isBlank(12)        = false
     * </pre>
     * @param value
     * @return
     */
    public boolean isBlank(Object value) {
        String strValue = getAsString(value);
        return CustomExpressionsStringUtilities.isBlank(strValue);
    }

    public boolean isBlank(Object value, Object... nullValues) {
        if (value == null) {
            return true;
        }
        String strValue = getAsString(value);
        if (CustomExpressionsStringUtilities.isBlank(strValue)) {
            return true;
        }
        if (nullValues != null && nullValues.length > 0) {
            for (Object nullValue : nullValues) {
                if (nullValue != null) {
                    String strNullValue = getAsString(nullValue);
                    if (strValue.equals(strNullValue)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static String getAsString(Object pObject) {
        if (pObject == null) {
            return null;
        } else if (pObject instanceof String) {
            return (String) pObject;
        }

        return String.valueOf(pObject);
    }

    private Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public int year(Date date) {
        if(date==null) {
            return -1;
        }
        return getCalendar(date).get(Calendar.YEAR);
    }

    public int month(Date date) {
        if(date==null) {
            return -1;
        }
        return getCalendar(date).get(Calendar.MONTH) + 1;
    }

    public int day(Date date) {
        if(date==null) {
            return -1;
        }
        return getCalendar(date).get(Calendar.DATE);
    }

    public Object getOrDefault(Object input, Object defaultValue) {
        if(defaultValue==null) {
            return input;
        } else if(input==null) {
            return defaultValue;
        } else if(input instanceof String && ((String)input).isEmpty()) {
            return defaultValue;
        } else if(input instanceof Collection && ((Collection) input).isEmpty()) {
            return defaultValue;
        } else if(input instanceof Map && ((Map) input).isEmpty()) {
            return defaultValue;
        } else if(input instanceof Object[] && ((Object[])input).length==0) {
            return defaultValue;
        }

        return input;
    }
    
    public String getParentFolder(String filePath) {
    	if(filePath == null) {
    		return null;
    	}
    	File file = new File(filePath);
    	File parent = file.getParentFile();
    	return parent!=null?parent.getAbsolutePath():null;
    }
    
    public String getEscapedParentFolder(String filePath) {
    	if(filePath == null) {
    		return null;
    	}
    	File file = new File(filePath);
    	File parent = file.getParentFile();
    	
        // to keep Windows path as escaped
    	return parent!=null?parent.getAbsolutePath().replace("\\", "\\\\"):null;
    }
    
    public String getFileName(String filePath) {
        if(filePath == null) {
            return null;
        }

        File file = new File(filePath);
        return file.getName();
    }

    public String gender(String firstName) {
        if(firstName == null || firstName.trim().isEmpty()) {
            return CommonConstants.GENDER_NEUTRAL;
        }
        // No name based lookup is done, so the gender stays unresolved
        String gender = null;

        if(gender == null) {
            gender = CommonConstants.GENDER_NEUTRAL;
        }
        // just convert mostly male/mostly female to Male/female
        else if(gender == CommonConstants.GENDER_MOSTLY_MALE) {
            gender = CommonConstants.GENDER_MALE;
        }
        else if(gender == CommonConstants.GENDER_MOSTLY_FEMALE) {
            gender = CommonConstants.GENDER_FEMALE;
        }
        
        return gender;
    }
    
    public String genderLabel(String firstName) {
        return genderLabelMap.get(gender(firstName));
    }

    public boolean isMale(String firstName) {
        String gender = gender(firstName);
        if(gender == CommonConstants.GENDER_MALE) {
            return true;
        }
        return false;
    }

    public boolean isFemale(String firstName) {
        String gender = gender(firstName);
        if(gender == CommonConstants.GENDER_FEMALE) {
            return true;
        }
        return false;
    }

    public boolean isGenderNeutral(String firstName) {
        String gender = gender(firstName);
        if(gender == CommonConstants.GENDER_NEUTRAL) {
            return true;
        }
        return false;
    }
    
    // Function to convert char value into primitive data types
    public char[] charToArray(String... charInput) {
        // Input type is String instead of CHAR because JSON converts CHAR into String
        char[] result=new char[charInput.length];
        for (int i = 0; i < charInput.length; i++) {
            if(charInput[i]!=null && charInput[i].length()==1) {
                result[i]=charInput[i].charAt(0);    
            }
        }
        return result;
    }

    public Object leftTrim(Object exp, Object size) {
        if(!(exp instanceof String))
            return exp;

        String input = exp.toString();
        if(size==null || size.toString().trim().isEmpty()) {
            return input;
        }
        int len = 0;
        if(size instanceof Number)
            len = ((Number)size).intValue();
        else
            len = Integer.parseInt(size.toString());

        if(len<=0) {
            return input;
        }

        return input.length()<=len?input:input.substring(0, len);
    }
}
