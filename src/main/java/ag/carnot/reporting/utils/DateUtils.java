/*
 * Recognises a date, a time or a date with time in a fixed set of text layouts by testing
 * anchored, case-insensitive regular expressions. getDateFormat maps the matching layout to a
 * SimpleDateFormat pattern. getTimeInMillis parses the string with that pattern, while isDate only
 * checks that a pattern was found. The private matchers each test one compiled pattern and return
 * false for null.
 */
package ag.carnot.reporting.utils;

import ag.carnot.base.StringUtils;
import ag.carnot.reporting.LogUtils;
import ag.carnot.reporting.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to handle date formatted strings.
 */
public class DateUtils 
	{
    private static Logger log = LogUtils.getLogger(DateUtils.class);
	
    /**
     * Four digits with a non-zero first digit, so years 1000 to 9999.
     */
    private static final String YEARS_REGEXP = "[1-9]{1}[0-9]{3}";                                  
    /**
     * 1 to 12, with an optional leading zero for 1 to 9.
     */
    private static final String MONTHS_REGEXP = "([0]{0,1}[1-9]|10|11|12)";      
    /**
     * One or two digits from 0 to 29, or 30 and 31; the month is not consulted.
     */
    private static final String DAYS_REGEXP = "(([0-2]{0,1}[0-9])|([3][0-1]))";                           
    /**
     * Hour 0 to 12 with an optional leading zero below 10, then two-digit minutes, at most one
     * whitespace character, and am or pm; for example "7:05 pm" or "12:30am".
     */
    private static final String TIME12H_REGEXP = "(([1][0-2])|([0]{0,1}[0-9]{1})):([0-5]{1}[0-9]{1})[\\s]{0,1}(a|p)m";
    /**
     * Hour 0 to 23 and minutes with one or two digits, so "9:5" also matches.
     */
    private static final String TIME24H_REGEXP = "(([2][0-3])|([0-1]{0,1}[0-9]{1})):([0-5]{0,1}[0-9]{1})";
    /**
     * The 12-hour form extended with seconds of one or two digits.
     */
    private static final String TIME12H_SEC_REGEXP = "(([1][0-2])|([0]{0,1}[0-9]{1})):([0-5]{1}[0-9]{1}):[0-5]{0,1}[0-9]{1}[\\s]{0,1}(a|p)m";
    private static final String TIME24H_SEC_REGEXP = "(([2][0-3])|([0-1]{0,1}[0-9]{1})):([0-5]{0,1}[0-9]{1}):[0-5]{0,1}[0-9]{1}";
    /**
     * Exactly one whitespace character separates date and time, and the ^ and $ anchors make each
     * pattern match only a whole string.
     */
    private static final String DATE_TIME12H_FORMAT_REGEXP = "^("+YEARS_REGEXP+"\\-"+MONTHS_REGEXP+"\\-"+DAYS_REGEXP+"[\\s]"+TIME12H_REGEXP+"){1}$";   
    private static final String DATE_TIME24H_FORMAT_REGEXP = "^("+YEARS_REGEXP+"\\-"+MONTHS_REGEXP+"\\-"+DAYS_REGEXP+"[\\s]"+TIME24H_REGEXP+"){1}$";   
    private static final String DATE_TIME12H_SEC_FORMAT_REGEXP = "^("+YEARS_REGEXP+"\\-"+MONTHS_REGEXP+"\\-"+DAYS_REGEXP+"[\\s]"+TIME12H_SEC_REGEXP+"){1}$";   
    private static final String DATE_TIME24H_SEC_FORMAT_REGEXP = "^("+YEARS_REGEXP+"\\-"+MONTHS_REGEXP+"\\-"+DAYS_REGEXP+"[\\s]"+TIME24H_SEC_REGEXP+"){1}$";   
    private static final String DATE_FORMAT_REGEXP = "^("+YEARS_REGEXP+"\\-"+MONTHS_REGEXP+"\\-"+DAYS_REGEXP+"){1}$";   
    private static final String TIME12H_FORMAT_REGEXP = "^("+TIME12H_REGEXP+"){1}$";                  
    private static final String TIME24H_FORMAT_REGEXP = "^("+TIME24H_REGEXP+"){1}$";
    /**
     * CASE_INSENSITIVE lets forms such as "PM" and "Am" match the am/pm part.
     */
    private static final Pattern TIME12H_PATTERN = Pattern.compile(TIME12H_FORMAT_REGEXP, Pattern.CASE_INSENSITIVE);
    private static final Pattern TIME24H_PATTERN = Pattern.compile(TIME24H_FORMAT_REGEXP, Pattern.CASE_INSENSITIVE);
    private static final String TIME12H_SEC_FORMAT_REGEXP = "^("+TIME12H_SEC_REGEXP+"){1}$";                  
    private static final String TIME24H_SEC_FORMAT_REGEXP = "^("+TIME24H_SEC_REGEXP+"){1}$";
    private static final Pattern TIME12H_SEC_PATTERN = Pattern.compile(TIME12H_SEC_FORMAT_REGEXP, Pattern.CASE_INSENSITIVE);
    private static final Pattern TIME24H_SEC_PATTERN = Pattern.compile(TIME24H_SEC_FORMAT_REGEXP, Pattern.CASE_INSENSITIVE);
    private static final Pattern DATE_PATTERN = Pattern.compile(DATE_FORMAT_REGEXP, Pattern.CASE_INSENSITIVE);   
    private static final Pattern DATE_TIME12H_PATTERN = Pattern.compile(DATE_TIME12H_FORMAT_REGEXP, Pattern.CASE_INSENSITIVE);
    private static final Pattern DATE_TIME24H_PATTERN = Pattern.compile(DATE_TIME24H_FORMAT_REGEXP, Pattern.CASE_INSENSITIVE);
    private static final Pattern DATE_TIME12H_SEC_PATTERN = Pattern.compile(DATE_TIME12H_SEC_FORMAT_REGEXP, Pattern.CASE_INSENSITIVE);
    private static final Pattern DATE_TIME24H_SEC_PATTERN = Pattern.compile(DATE_TIME24H_SEC_FORMAT_REGEXP, Pattern.CASE_INSENSITIVE);

	/**
	 * Null gives false; because of the anchors, find succeeds only when the entire string fits.
	 */
	private static boolean isTime12HFormat(String date) 
		{
		Matcher dateMatcher = (date != null ? TIME12H_PATTERN.matcher(date) : null);
		return (date != null ? dateMatcher.find() : false);
		}
	

	private static boolean isTime24HFormat(String date) 
		{
		Matcher dateMatcher = (date != null ? TIME24H_PATTERN.matcher(date) : null);
		return (date != null ? dateMatcher.find() : false);
		}
	

	private static boolean isTime12HSecFormat(String date) 
		{
		Matcher dateMatcher = (date != null ? TIME12H_SEC_PATTERN.matcher(date) : null);
		return (date != null ? dateMatcher.find() : false);
		}
	

	private static boolean isTime24HSecFormat(String date) 
		{
		Matcher dateMatcher = (date != null ? TIME24H_SEC_PATTERN.matcher(date) : null);
		return (date != null ? dateMatcher.find() : false);
		}
	

	private static boolean isDateFormat(String date) 
		{
		Matcher dateMatcher = (date != null ? DATE_PATTERN.matcher(date) : null);
		return (date != null ? dateMatcher.find() : false);
		}


	private static boolean isDateTime12HFormat(String date)
		{
		Matcher dateMatcher = (date != null ? DATE_TIME12H_PATTERN.matcher(date) : null);
		return (date != null ? dateMatcher.find() : false);
		}
	

	private static boolean isDateTime24HFormat(String date)
		{
		Matcher dateMatcher = (date != null ? DATE_TIME24H_PATTERN.matcher(date) : null);
		return (date != null ? dateMatcher.find() : false);
		}
	

	private static boolean isDateTime12HSecFormat(String date)
		{
		Matcher dateMatcher = (date != null ? DATE_TIME12H_SEC_PATTERN.matcher(date) : null);
		return (date != null ? dateMatcher.find() : false);
		}
	

	private static boolean isDateTime24HSecFormat(String date)
		{
		Matcher dateMatcher = (date != null ? DATE_TIME24H_SEC_PATTERN.matcher(date) : null);
		return (date != null ? dateMatcher.find() : false);
		}
	
	
	/**
	 * Returns null when no layout matches, including for null input. The first chain covers a date
	 * with hour and minute. The anchors keep any string in the first chain from also matching the
	 * second, so at most one assignment happens. Example: "2021-03-05 14:30:15" fails both
	 * minute-only patterns and gets "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getDateFormat(String date)
		{
		String format = null;
		if (isDateTime24HFormat(date)) 
			{
			format = "yyyy-MM-dd HH:mm";
			}
		else if (isDateTime12HFormat(date)) 
			{
			format = "yyyy-MM-dd hh:mm a";
			}
		
		if (isDateTime24HSecFormat(date)) 
			{
			format = "yyyy-MM-dd HH:mm:ss";
			}
		else if (isDateTime12HSecFormat(date)) 
			{
			format = "yyyy-MM-dd hh:mm:ss a";
			}
		else if (isDateFormat(date)) 
			{
			format = "yyyy-MM-dd";
			}
		else if (isTime24HFormat(date))
			{
			format = "HH:mm";
			}
		else if (isTime12HFormat(date))
			{
			format = "hh:mm a";
			}
		else if (isTime24HSecFormat(date))
			{
			format = "HH:mm:ss";
			}
		else if (isTime12HSecFormat(date))
			{
			format = "hh:mm:ss a";
			}
		// am or pm may follow the time without a space, so the format drops its space too
		if (format != null && format.endsWith(" a") && !Character.isWhitespace(date.charAt(date.length() - 3)))
			{
			// The character three from the end sits just before "am" or "pm". In "7:05pm" it is
			// '5', so "hh:mm a" becomes "hh:mma"; in "7:05 pm" it is a space and the format stays.
			format = format.substring(0, format.length() - 2) + "a";
			}
		return format;
		}
	
	
	/**
	 * Returns 0 when no layout matches or parsing fails, and the failure is logged. Parsing uses
	 * the JVM default time zone and locale, and a time-only string takes the date 1970-01-01.
	 */
	public static long getTimeInMillis(String date)
		{
		String dateFormat = getDateFormat(date);
		long timeInMillis = 0;
		if (StringUtils.isNotEmpty(dateFormat)) 
	        {
			try 
				{
				SimpleDateFormat format = new SimpleDateFormat(dateFormat);
				Date d = format.parse(date);
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);
				timeInMillis = cal.getTimeInMillis();
				}
			catch (ParseException e) 
				{
				log.error(e);
				}
	        }
		return timeInMillis;
		}

	
	/**
	 * True for any recognised layout, including time-only strings such as "14:30"; nothing is
	 * parsed here.
	 */
	public static boolean isDate(String date)
		{
		boolean isDate = false;
		String dateFormat = getDateFormat(date);
		if (StringUtils.isNotEmpty(dateFormat)) 
	        {
			isDate = true;
	        }
		return isDate;
		}
	}
