/*
 * Groups static helpers used across the package: converting values between dates, text, numbers
 * and booleans, formatting numbers and dates from brace-style patterns, making random keys and MD5
 * hashes, escaping text for XML, and reading Gson elements with fallbacks. The methods keep no
 * state, so they can be called in any order from any thread. Most converters catch their own
 * exceptions and return a caller-supplied default, null, NaN or the input text unchanged rather
 * than throw. Several overloads route through one core method, for example the ToFormatString
 * family through the double version and ConvertToDateTimeString through ConvertToDate and
 * getFormatDate.
 */
package com.gallarel.olap.data;

import com.google.gson.JsonElement;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Has only static members and no fields, so every call is independent of the others.
 */
public class Utility
{
	/**
	 * *** 기본 처리 유틸리티 정의 ***
	 */
	// Date를 형식 문자열로 변환 (date가 null이면 현재 시각)
	public static String getFormatDate(Date date, String fmt)
	{
		try
		{
			// A null or empty pattern falls back to the full date-time pattern. A pattern
			// SimpleDateFormat rejects lands in the catch and yields "".
			if (Utility.IsNullOrEmpty(fmt)) fmt = "yyyy-MM-dd HH:mm:ss";
			
			return new java.text.SimpleDateFormat(fmt).format((date == null ? (new Date()) : date));
		}
		catch (Exception ex)
		{
			return "";
		}
	}
	/// 고객 날자 문자열을 형식에 맞게 변환한다. 
	public static String ConvertToDateTimeString(String textDate, String outFmt)
	{
		try
		{
			// Input is returned unchanged when either argument is missing, so callers always get a
			// String back and never null from this check.
			if (Utility.IsNullOrEmpty(textDate) || Utility.IsNullOrEmpty(outFmt)) return textDate;
			
			outFmt = outFmt.trim();
			
			Date dt = null;
			
			// The input's length picks the parse pattern. A length of 8 is read as four year, two
			// month and two day digits. Any unlisted length tries the 19-character pattern and
			// usually leaves dt null, which sends control to the digit-extraction path below.
			switch (textDate.length())
			{
			case 6: dt = Utility.ConvertToDate(textDate, "yyyyMM"); break; // 년월.
			case 8: dt = Utility.ConvertToDate(textDate, "yyyyMMdd"); break; // 년월일.
			case 10: dt = Utility.ConvertToDate(textDate, "yyyy-MM-dd"); break; // 년-월-일.
			case 19: dt = Utility.ConvertToDate(textDate, "yyyy-MM-dd HH:mm:ss"); break; // 년-월-일 시:분:초.
			case 23: dt = Utility.ConvertToDate(textDate, "yyyy-MM-dd HH:mm:ss.SSS"); break; // 년-월-일 시:분:초.밀리초.
				
			default: dt = ConvertToDate(textDate, "yyyy-MM-dd HH:mm:ss"); break;
			}
			
			try
			{
				if (dt != null)
				{
					// The {0:x} codes map to fixed Korean patterns. A {0:pattern} form uses the
					// text between the braces. A format without braces skips all of these and is
					// handled below.
					if (outFmt.equals("{0:f}")) // 전체 날짜 및 시간(긴 형식) yyyy년 M월 d일 E a HH:mm:ss
					{
						return Utility.getFormatDate(dt, "yyyy년 M월 d일 E a HH:mm:ss"); 
					}
					else if (outFmt.equals("{0:g}")) // 일반(짧은 형식) yyyy-MM-dd a HH:mm
					{
						return Utility.getFormatDate(dt, "yyyy-MM-dd a HH:mm"); 
					}
					else if (outFmt.equals("{0:m}")) // 월/일 M월 d일
					{
						return Utility.getFormatDate(dt, "M월 d일"); 
					}
					else if (outFmt.equals("{0:y}")) // 연/월 yyyy년 M월
					{
						return Utility.getFormatDate(dt, "yyyy년 M월"); 
					}
					else if (outFmt.equals("{0:d}")) // 날짜 yyyy년 M월 d일
					{
						return Utility.getFormatDate(dt, "yyyy년 M월 d일"); 
					}
					else if (outFmt.equals("{0:t}")) // 시간 a HH:mm:ss
					{
						return Utility.getFormatDate(dt, "a HH:mm:ss"); 
					}
					else if (outFmt.startsWith("{0:") && outFmt.endsWith("}"))
					{
						outFmt = outFmt.substring(3, outFmt.length()-1);
						return Utility.getFormatDate(dt, outFmt);
					} 
				}
			}
			catch(Exception ex)
			{
				// 아래의 숫자 추출 방식으로 계속 처리한다.
			}
			
			char[] chars = null;
	    	StringBuffer dateText = new StringBuffer(20);
			
			// Braces are stripped here as well, because the shortcut block above may have been
			// skipped.
			if (outFmt.startsWith("{0:") && outFmt.endsWith("}"))
			{
				outFmt = outFmt.substring(3, outFmt.length()-1);
	    	}
			
			// 숫자 문자열 추출.
			chars = textDate.toCharArray();
			
			// Only digits are kept, so separators in the input do not matter. Ten digits with
			// dashes between them become eight bare digits.
			for (int i = 0, len = chars.length; i < len; i++)
			{
				if (Character.isDigit(chars[i])) dateText.append(chars[i]);
			}
	    	// 숫자 문자열 추출 완료.
			
	    	int lenOfDateText = dateText.length();
	    	
			StringBuffer inputFmtText = new StringBuffer(20);
			StringBuffer outPutFmtText = new StringBuffer(20);
			StringBuffer dateValueText = new StringBuffer(20);
			
			// 날자 형식 구성.
			chars = outFmt.toCharArray();
			
			int idxOfDateText = 0;
			
			// Each pattern letter consumes exactly one digit, so "yyyyMMdd" needs eight digits.
			// Other characters go only into the output pattern. When digits run out the loop
			// stops, and the rest of the output pattern is dropped with it.
			for (int i = 0, len = chars.length; i < len; i++)
			{
				if (idxOfDateText >= lenOfDateText) break;
				
				switch (chars[i])
				{
				case 's': case 'm': case 'H': case 'd': case 'M': case 'y': case 'S':
					dateValueText.append(dateText.substring(idxOfDateText, idxOfDateText+1));
					
					inputFmtText.append(chars[i]);
					outPutFmtText.append(chars[i]);
					
					idxOfDateText++;
					break;
					
				// 'f' is treated as a fraction digit and rewritten to SimpleDateFormat's
				// millisecond letter S in both patterns.
				case 'f':
					dateValueText.append(dateText.substring(idxOfDateText, idxOfDateText+1));
					
					inputFmtText.append("S");
					outPutFmtText.append("S");
					
					idxOfDateText++;
					break;
					
				default:
					outPutFmtText.append(chars[i]);
					break;
				}
			}
			
			// The digit-built pattern is used only when the length-based parse failed. A
			// successful parse keeps its date, and only the output pattern is applied to it.
			if (dt == null)
			{
				dt = (new java.text.SimpleDateFormat(inputFmtText.toString())).parse(dateValueText.toString());
			}
			
			if (dt != null)
			{
				return (new java.text.SimpleDateFormat(outPutFmtText.toString().trim())).format(dt);
			}
			else
			{
				return textDate;
			}
		}
		catch (Exception ex)
		{
			// A parse or pattern failure anywhere returns the original text, so a bad format never
			// loses the caller's value.
			return textDate;
		}
	}
	/// 문자를 날짜 형식으로 변환한다.
	public static Date ConvertToDate(String textDate, String fmt)
	{
		try
		{
			// A String argument resolves to this overload. Text that does not match the pattern
			// returns null instead of throwing.
			return (new java.text.SimpleDateFormat(fmt)).parse(textDate);
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	// 문자열 Date / Object To java.util Date
	public static Date ConvertToDate(Object date, String fmt)
	{
		try
		{
			if (date == null) return null;
			
			// A Date passes through as the same instance. Any other object is parsed from its
			// string form.
			if (date instanceof Date) return (Date)date;
			else
			{
				return (new java.text.SimpleDateFormat(fmt)).parse(date + "");
			}
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	//** 문자열 대상으로 Left, Right 함수 구현.
	//** Left
	public static String Left(Object text, int length)
	{
		// Null becomes the text "null" before cutting. A length longer than the text throws
		// StringIndexOutOfBoundsException.
		return (text + "").substring(0, length);
	}
	
	//** Right
	public static String Right(Object text, int length)
	{
		int lenOfText = (text + "").length();
		// Takes the last length characters. A length greater than the text makes the start index
		// negative, which throws.
		return (text + "").substring(lenOfText-length, lenOfText);
	}
	/// 최대 메모리에 도달했는지 검사.
	public static boolean IsExceedLimitOfMaxMemory()
	{
		Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        long max = runtime.maxMemory();
        
        // True only once the heap has grown to the JVM's maximum size. It says nothing about how
        // much of that heap is still free.
        if (max == total)
        {
        	return true;
        }
        return false;
	}
	
	public static String getOutOfMemoryExceptionMessage()
	{
		Runtime runtime = Runtime.getRuntime();
		
        NumberFormat format = NumberFormat.getInstance();

        long max = runtime.maxMemory();
        
        // Integer division by 1048576 gives whole megabytes, grouped by the default locale. A
        // 2147483648-byte maximum prints as 2,048.
        return ("Out of Memory :  max=" + format.format(max/1048576) + "(MB)");
	}
	/** 
	 * 고유의 키 반환 - head를 Prefix로 사용.
	 ***/
	public static String getUniqueKey(String head)
	{
		// Appends the 32 uppercase hex characters of a random UUID, with dashes removed, to head.
		// A null head becomes the prefix "null".
		return head + java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
	/** 
	 * 고유의 키 반환 (8자리) - head를 Prefix로 사용.
	 ***/
	public static String getUniqueKeyMin(String head)
	{
		// Keeps only the first 8 of those 32 hex characters, so keys are shorter but drawn from
		// far fewer values.
		return head + java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase().substring(0, 8);
	}
	/**
	 * 명령 해시 코드 반환. 
	 */
	public static String getCommandHash(String header, String cmd)
	{
		try
		{
			//MD5 해시는 대소문자를 구별한다. 여기서 db1.tb1과 DB1.TB1은 다른 값을 반환한다.
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so non-ASCII commands can hash
			// differently on differently configured JVMs.
			md.update(cmd.getBytes());

			byte[] byteData = md.digest();
				
			StringBuffer sb = new StringBuffer();
			  
			for (int i = 0, len = byteData.length; i < len; i++)
			{
				// Adding 0x100 forces three hex digits, and substring(1) keeps the last two. A
				// byte 0x0A becomes 266, then "10a", then "0a", so every byte yields exactly two
				// characters.
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			}
			md = null;
			
			return header + sb.toString().toUpperCase();
		}
		catch(NoSuchAlgorithmException ex)
		{
			// Used only if MD5 is unavailable. It returns a short hex value from String.hashCode
			// plus the length, and the sum may overflow into a negative int.
			int hash = cmd.hashCode() + cmd.length();
			
			return header + Integer.toHexString(hash).toUpperCase();
		}	
	}
	/**
	 * 파일의 해시값을 만든다. (MD5 해시)
	 */
	public static String getFileHash(String path)
	{
		FileInputStream fis = null;
		
		try
		{
          MessageDigest md = MessageDigest.getInstance("MD5");

          fis = new FileInputStream(path);
          
          byte[] dataBytes = new byte[1024];
 
          int nread = 0; 
          
          // Reads 1024 bytes at a time so large files are never held in memory. Only the nread
          // bytes actually filled are digested.
          while ((nread = fis.read(dataBytes)) != -1) 
          {
              md.update(dataBytes, 0, nread);
          }
 
          byte[] mdbytes = md.digest();
 
          //convert the byte to hex format
          StringBuffer sb = new StringBuffer();
          
          for (int i = 0, len = mdbytes.length; i < len; i++)
          {
        	  sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
          }
          
          StringBuffer hexString = new StringBuffer();
          
  		  // Each byte is padded to two lowercase digits, so the result is 32 lowercase characters,
  		  // unlike getCommandHash, which uppercases.
  		  for (int i = 0, len = mdbytes.length; i < len; i++)
  		  {
  		   String hex = Integer.toHexString(0xff & mdbytes[i]);
  		   
  		   if (hex.length()==1) hexString.append('0');
  		   
  		   	hexString.append(hex);
  		  }
  		  
  		  md = null;
  		  
  		  return hexString.toString();
		}
		catch(Exception ex)
		{
			// A missing or unreadable file gives null, not an exception. The finally block still
			// closes the stream.
			return null;
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch(Exception ex)
				{
				}
				fis = null;
			}
		}			
	}
	//** NULL 문자열 검사.
	public static boolean IsNullOrEmpty(Object val)
	{
		if (val == null)
		{
			return true;
		}
		else
		{
			// Tests the object's string form, so any object whose toString is empty counts as
			// empty. Whitespace-only text does not.
			String text = val + "";
			
			if ("".equals(text) || text.length() == 0)
			{
				return true;
			}
			return false;
		}
	}
	
	/**
	 * 문자열이 공백 검사 (null 또는 "") 
	 * @param val
	 * @param trim : 문자열 trim 하여 공백 검사 여부 (true/false)
	 * 
	 **/
	public static boolean IsNullOrEmpty(Object val, boolean trim)
	{
		if (val == null)
		{
			return true;
		}
		else
		{
			// This check is true only for an actual empty String. With trim false, a non-String
			// object with empty text returns false here, unlike the one-argument overload.
			if ("".equals(val)) return true;
			
			if (trim)
			{
				if (
						(val + "").trim().length() == 0
					) 
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
	//*** 문자열의 대소문자를 구별하여 두개의 문자열이 같은지를 반환함.
	public static boolean StringEquals(String a, String b)
	{
		if (a != null && b != null)
		{
			return a.equals(b);
		}
		else if (a != null && b == null)
		{
			return false;
		}
		else if (a == null && b != null)
		{
			return false;
		}
		// Two nulls compare equal. Exactly one null is never equal.
		return true; // NULL 인 경우는 true
	}
	
	//*** 두개의 문자열이 같은지를 반환함. (ignoreCase가 true이면 대소문자를 구별하지 않음)
	public static boolean StringEquals(String a, String b, boolean ignoreCase)
	{
		if (ignoreCase)
		{
			// Lowercasing uses the default locale, then defers to the null-aware comparison.
			String textA = (a != null ? a.toLowerCase() : null);
			String textB = (b != null ? b.toLowerCase() : null);
			
			return Utility.StringEquals(textA, textB);
		}
		else
		{
			return Utility.StringEquals(a, b);
		}
	}
	
	//** 정규식을 사용하지 않는 문자열 치환.
	public static String ReplaceAll(String data, String before, String after)
	{
		// before and after must be non-null, since their lengths are read first.
		if (data == null) return data;
		
		int idx = 0;
		int lenBefore = before.length();
		int lenAfter = after.length();
		String result = data;
		
		while (true)
		{
			idx = result.indexOf(before, idx);
			
			if (idx < 0) break;
			
			result = result.substring(0, idx) + after + result.substring(idx + lenBefore);
			
			// Searching resumes after the inserted text, so a replacement that contains before is
			// not matched again. Replacing "a" with "ab" in "aa" gives "abab".
			idx += lenAfter;
		}
		
		return result;
	}
	
	// boolean 형식으로 변환.
	@Deprecated
	public static boolean ConvertToBoolean(Object val)
	{
		if (val == null) return false;
		
		try
		{
			if (val instanceof Boolean)
			{
				return (Boolean)val;
			}
			else if (val instanceof Number)
			{
				// intValue truncates toward zero, so 0.5 counts as false.
				if (((Number)val).intValue() != 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				String sVal = (val + "");
				sVal = sVal.toLowerCase();
				
				// After lowercasing, only "1", "-1", "y" and "true" are true. "yes" or "on" give
				// false.
				if (
						sVal.equals("1") || 
						sVal.equals("-1") || 
						sVal.equals("y") || 
						sVal.toLowerCase().equals("true")
					)
				{
					return true;
				}
				
				return false;
			}
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	// boolean 형식으로 변환.
	public static boolean ToBoolean(Object val, boolean defaultResult)
	{
		// Same rules as ConvertToBoolean, except that null and conversion errors return
		// defaultResult instead of false.
		if (val == null) return defaultResult;
		
		try
		{
			if (val instanceof Boolean)
			{
				return (Boolean)val;
			}
			else if (val instanceof Number)
			{
				if (((Number)val).intValue() != 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				String sVal = (val + "");
				sVal = sVal.toLowerCase();
				
				if (
						sVal.equals("1") || 
						sVal.equals("-1") || 
						sVal.equals("y") || 
						sVal.toLowerCase().equals("true")
					)
				{
					return true;
				}
				
				return false;
			}
		}
		catch(Exception ex)
		{
			return defaultResult;
		}
	}
	
	public static boolean IsNumericString(String text)
	{
		// Accepts an optional minus sign and an optional decimal part. "+1", ".5" and "1e5" do not
		// match, and null throws.
		return text.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
	}
	
	public static String getNumberToString(Number number)
	{
		if (number instanceof BigDecimal)
		{
			BigDecimal bd = ((BigDecimal)number);
			
			// BigDecimal keeps its own scale and may print in exponent form, for example "1E+3".
			return bd.toString();
		}
		else if (number instanceof Integer || number instanceof Long || number instanceof Short || number instanceof Byte)
		{
			// Whole-number types print without grouping, so 1234567 stays "1234567". The decimal
			// separator still follows the default locale.
			NumberFormat staticNumberFmt = NumberFormat.getInstance();
			
			staticNumberFmt.setGroupingUsed(false);
			
			return staticNumberFmt.format(number.longValue());
		}
		else
		{
			NumberFormat staticNumberFmt = NumberFormat.getInstance();
			
			staticNumberFmt.setGroupingUsed(false);
			// Other numbers, including Float, go through double. A float 0.1 widens to
			// 0.10000000149011612 and prints as "0.100000001490116".
			staticNumberFmt.setMaximumFractionDigits(15); // 최대 소수 자릿수 15자리로 고정.
						
			return staticNumberFmt.format(number.doubleValue());
		}
	}

	@Deprecated
	public static double ConvertToDouble(Object val)
	{
		return Utility.ConvertToDouble(val, Double.NaN);
	}
	
	@Deprecated
	public static int ConvertToInteger(Object val)
	{
		return Utility.ConvertToInteger(val, 0);
	}
	
	@Deprecated
	public static int ConvertToInteger(Object value, int defaultValue)
	{
		return ConvertToInteger(value, defaultValue, true);
	}
	
	/**
	 * Strings only, through parseInt. "12.5" returns defaultValue, whereas ConvertToInteger and
	 * ToInteger would give 12.
	 */
	public static int ParseToInteger(String value, int defaultValue)
	{
		if (IsNullOrEmpty(value)) return defaultValue;
		
		try
		{
			return Integer.parseInt(value);
		}
		catch(Exception ex)
		{
			return defaultValue;
		}
	}
	
	// 정수형으로 변환.
	public static int ConvertToInteger(Object value, int defaultValue, boolean parseString)
	{
		if (value == null)
		{
			return defaultValue;
		}
		else
		{
			if (value instanceof java.math.BigDecimal)
			{
				return ((BigDecimal)value).intValue();
			}
			else if (value instanceof Double)
			{
				Double dvalue = (Double)value;
				return dvalue.intValue();
			}
			else if (value instanceof Integer)
			{
				return (Integer)value;
			}
			else if (value instanceof Number)
			{
				return ((Number)value).intValue();
			}
			else if (value instanceof String)
			{
				if (parseString)
				{
					try
					{
						// Strings are parsed as double and truncated toward zero, so "-12.9" gives
						// -12. Any other type, such as Boolean, returns defaultValue.
						Double dValue = Double.parseDouble(value + "");
						
						return dValue.intValue();
					}
					catch(Exception ex)
					{
						return defaultValue;
					}
				}
				else
				{
					return defaultValue;
				}
			}
			
			return defaultValue;
		}
	}
	
	public static int ToInteger(Object value)
	{
		return ToInteger(value, 0);	
	}
	
	public static int ToInteger(Object value, int defaultValue)
	{
		if (value == null)
		{
			return defaultValue;
		}
		else
		{
			if (value instanceof Integer)
			{
				return (Integer)value;
			}
			else if (value instanceof Double)
			{
				Double dvalue = (Double)value;
				return dvalue.intValue();
			}
			else if (value instanceof BigDecimal)
			{
				BigDecimal bvalue = (BigDecimal)value;
				return bvalue.intValue();
			}
			else if (value instanceof Number)
			{
				return ((Number)value).intValue();
			}
			else if (value instanceof String)
			{
				try
				{
					// Double.parseDouble ignores surrounding whitespace, so " 7 " gives 7, while
					// "" and unparsable text give defaultValue.
					if (IsNullOrEmpty(value)) return defaultValue;
					
					Double dValue = Double.parseDouble(value + "");
					
					return dValue.intValue();
				}
				catch(Exception ex)
				{
					return defaultValue;
				}
			}
			return defaultValue;
		}
	}
	
	public static long ToLong(Object value)
	{
		return ToLong(value, 0L);
	}
	
	public static long ToLong(Object value, long defaultValue)
	{
		if (value == null)
		{
			return defaultValue;
		}
		else
		{
			if (value instanceof Long)
			{
				return (Long)value;
			}
			else if (value instanceof Double)
			{
				Double dvalue = (Double)value;
				return dvalue.longValue();
			}
			else if (value instanceof Integer)
			{
				Integer ivalue = (Integer)value;
				return ivalue.longValue();
			}
			else if (value instanceof BigDecimal)
			{
				BigDecimal bvalue = (BigDecimal)value;
				return bvalue.longValue();
			}
			else if (value instanceof Number)
			{
				return ((Number)value).longValue();
			}
			else if (value instanceof String)
			{
				try
				{
					if (IsNullOrEmpty(value)) return defaultValue;
					
					// Unlike ToInteger, strings go through Long.parseLong, so "3.5" returns
					// defaultValue instead of 3.
					return Long.parseLong(value + "");				
				}
				catch(Exception ex)
				{
					return defaultValue;
				}
			}
			return defaultValue;
		}
	}
	
	public static double ToDouble(Object value)
	{
		// NaN is the default, so callers must test with Double.isNaN, not ==.
		return ToDouble(value, Double.NaN);
	}
	
	public static double ToDouble(Object value, double defaultValue)
	{
		if (value == null)
		{
			return defaultValue;
		}
		else
		{
			if (value instanceof Double)
			{
				return (Double)value;
			}
			else if (value instanceof Long)
			{
				Long lvalue = (Long)value;
				return lvalue.doubleValue();
			}
			else if (value instanceof Integer)
			{
				Integer ivalue = (Integer)value;
				return ivalue.doubleValue();
			}
			else if (value instanceof BigDecimal)
			{
				BigDecimal bvalue = (BigDecimal)value;
				return bvalue.doubleValue();
			}
			else if (value instanceof Number)
			{
				return ((Number)value).doubleValue();
			}
			else if (value instanceof String)
			{
				try
				{
					if (IsNullOrEmpty(value)) return defaultValue;
					
					return Double.parseDouble(value + "");
				}
				catch(Exception ex)
				{
					return defaultValue;
				}
			}
			return defaultValue;
		}
	}
	
	public static double ParseToDouble(String value, double defaultValue)
	{
		if (value == null)
		{
			return defaultValue;
		}
		else
		{
			try
			{
				// An empty string throws inside parseDouble and returns defaultValue.
				return Double.parseDouble(value);
			}
			catch(Exception ex)
			{
				return defaultValue;
			}
		}
	}
	
	// 실수형으로 변환.
	@Deprecated
	public static double ConvertToDouble(Object value, double defaultValue)
	{
		return ConvertToDouble(value, defaultValue, true);
	}
	
	// 실수형으로 변환.
	public static double ConvertToDouble(Object value, double defaultValue, boolean parseString)
	{
		if (value == null)
		{
			return defaultValue;
		}
		else
		{
			if (value instanceof Double)
			{
				return (Double)value;
			}
			else if (value instanceof Integer)
			{
				Integer ivalue = (Integer)value;
				return ivalue.intValue();
			}
			else if (value instanceof Long)
			{
				Long lvalue = (Long)value;
				return lvalue.doubleValue();
			}
			else if (value instanceof BigDecimal)
			{
				BigDecimal bvalue = (BigDecimal)value;
				return bvalue.doubleValue();
			}
			else if (value instanceof Number)
			{
				return ((Number)value).doubleValue();
			}
			else if (value instanceof String)
			{
				// With parseString false, strings return defaultValue without being parsed.
				if (parseString)
				{
					try
					{
						return Double.parseDouble(value + "");
					}
					catch(Exception ex)
					{
						return defaultValue;
					}
				}
				else
				{
					return defaultValue;
				}
			}
			return defaultValue;
		}
	}
	
	//** 문자열로 변환.
	@Deprecated
	public static String ConvertToString(Object val, String defaultValue)
	{
		if (val == null)
		{
			return defaultValue;
		}
		else
		{
			return val + "";
		}
	}
	
	public static String ToString(Object val, String defaultValue)
	{
		if (val == null)
		{
			return defaultValue;
		}
		else
		{
			return val + "";
		}
	}
	
	//** 숫자 포맷 문자를 변환한다. 
	public static String ToFormatString(Date value, String fmt)
	{
		return getFormatDate(value, fmt);
	}
	
	public static String ToFormatString(int value, String fmt)
	{
		// Widening to double lets every numeric overload share one formatting path.
		return Utility.ToFormatString(value * 1.0, fmt);
	}
	
	public static String ToFormatString(float value, String fmt)
	{
		return Utility.ToFormatString(value * 1.0, fmt);
	}
	
	public static String ToFormatString(long value, String fmt)
	{
		return Utility.ToFormatString(value * 1.0, fmt);
	}
	
	public static String ToFormatString(Object value, String fmt)
	{
		// Unconvertible objects become NaN through ConvertToDouble and are formatted as such.
		return Utility.ToFormatString(Utility.ConvertToDouble(value), fmt);
	}
	
	public static String ToFormatString(double value, String fmt)
	{
		try
		{
			if (fmt == null)
			{
				return value + "";
			}
			else
			{
				StringBuffer buffer = new StringBuffer();
				
				String head = "";
				String tail = "";
				
				// Text before "{0:" becomes head and text after the closing brace becomes tail.
				// "Sum: {0:N0} pcs" with 1234.567 yields "Sum: 1,235 pcs".
				if (fmt.indexOf("{0:") >= 0) // 고객 전용 포맷일 경우 처리 head + formatter + tail로 처리한다. 예. {0:N3} ...
				{
					head = fmt.substring(0, fmt.indexOf("{0:"));
					fmt = fmt.substring(fmt.indexOf("{0:")+3);
					
					// A brace right after "{0:" is not treated as closing, so "{0:}" leaves fmt as
					// "}". No branch below matches it, and the plain value is returned.
					if (fmt.indexOf("}") > 0)
					{
						tail = fmt.substring(fmt.indexOf("}")+1);
						fmt = fmt.substring(0, fmt.indexOf("}"));
					}
				}
				
				// 포맷팅 처리.
				if (fmt.startsWith("N")) // 숫자 
				{
					String tmp = fmt.substring(1);
					
					try
					{
						// The digits after N set the fraction width. "N2" builds "#,###.00", so
						// 1234.567 formats as "1,234.57" under DecimalFormat's half-even rounding.
						int len = Integer.parseInt(tmp.trim());
						
						buffer.append("#,###");
						
						if (len > 0)
						{
							buffer.append(".");
						}
						
						for (int i = 0; i < len; i++)
						{
							buffer.append("0");
						}
					}
					catch(Exception ex)
					{
						return value + "";
					}
				}
				else if (fmt.startsWith("P")) // 백분율.
				{
					String tmp = fmt.substring(1);
					
					try
					{
						int len = Integer.parseInt(tmp.trim());
						
						buffer.append("#,###");
						
						if (len > 0)
						{
							buffer.append(".");
						}
						
						for (int i = 0; i < len; i++)
						{
							buffer.append("0");
						}
						// The % suffix makes DecimalFormat multiply by 100, so 0.1234 with "P1"
						// gives "12.3%".
						buffer.append("%");
					}
					catch(Exception ex)
					{
						return value + "";
					}
				}
				else if (fmt.startsWith("E")) // 지수.
				{
					String tmp = fmt.substring(1);
					
					try
					{
						int len = Integer.parseInt(tmp.trim());
						
						buffer.append("0");
						
						if (len > 0)
						{
							buffer.append(".");
						}
						
						for (int i = 0; i < len; i++)
						{
							buffer.append("0");
						}
						
						// The digit count sets both mantissa and exponent width. "E2" builds
						// "0.00E00", and 12345 becomes "1.23E04".
						buffer.append("E");
						
						for (int i = 0; i < len; i++)
						{
							buffer.append("0");
						}
					}
					catch(Exception ex)
					{
						// Clearing the buffer makes the code below return the plain value.
						buffer.delete(0, buffer.length());
					}
				}
				else if (fmt.startsWith("C")) // 통화
				{
					String tmp = fmt.substring(1);
					
					try
					{
						// Builds the same grouped pattern as N, with no currency symbol added.
						int len = Integer.parseInt(tmp.trim());
						
						buffer.append("#,###");
						
						if (len > 0)
						{
							buffer.append(".");
						}
						
						for (int i = 0; i < len; i++)
						{
							buffer.append("0");
						}
					}
					catch(Exception ex)
					{
						return value + "";
					}
				}
				else if (fmt.startsWith("#")) // 사용자 지정 패턴
				{
					// A pattern starting with '#' is passed to DecimalFormat unchanged.
					buffer.append(fmt);
				}
				
				// An unknown prefix, such as "F2", leaves the buffer empty, and the value is
				// returned unformatted.
				if (buffer.length() > 0)
				{
					String newFmt = buffer.toString();
					
					DecimalFormat myFormatter = new DecimalFormat(newFmt);
					
			        return head + myFormatter.format(value) + tail;
				}
				else
				{
					return value + "";
				}
			}
		}
		catch (Exception ex)
		{
			// Pattern errors thrown by DecimalFormat are logged here, and the plain value is
			// returned.
			LogManager.WriteLog("Utility.ToFormatString(" + fmt + ")", ex);
			return value + "";
		}
	}
	
	public static String getXmlEscape(String text)
	{
		// Null gives "", so the result can be concatenated into markup directly.
		if (text == null) return "";
		
		StringBuffer buffer = new StringBuffer();
		
		char c;
		
		for (int i = 0; i < text.length(); i++)
		{
			c = text.charAt(i);
			
			switch(c)
			{
			case '<':
				buffer.append("&lt;");
				break;
				
			case '>':
				buffer.append("&gt;");
				break;
				
			case '"':
				buffer.append("&quot;");
				break;
			
			case '\'':
				buffer.append("&apos;");
				break;
				
			case '&':
				buffer.append("&amp;");
				break;
				
			case '\n':
				// Each newline becomes a CR LF character-reference pair and a bare CR is dropped,
				// so a CR LF in the input yields one pair, not two.
				buffer.append("&#xD;&#xA;");
				break;
				
			case '\r':
				break;
				
			default:
				buffer.append(c);
			}
		}
		
		return buffer.toString();
	}
	
	public static String getXmlNodeValueEscape(String text)
	{
		// Unlike getXmlEscape, null is not handled and newlines are kept as they are.
		StringBuffer buffer = new StringBuffer();
		
		char c;
		
		for (int i = 0; i < text.length(); i++)
		{
			c = text.charAt(i);
			
			switch(c)
			{
			case '<':
				buffer.append("&lt;");
				break;
				
			case '>':
				buffer.append("&gt;");
				break;
				
			case '"':
				buffer.append("&quot;");
				break;
			
			case '\'':
				buffer.append("&apos;");
				break;
				
			case '&':
				buffer.append("&amp;");
				break;
				
			default:
				buffer.append(c);
			}
		}
		
		return buffer.toString();
	}
	
	/**
	 * JSON 관련 유틸리티. 
	 */
	public static int JsonToInteger(JsonElement jEle, int defaultValue)
	{
		// JSON null and a missing element both give defaultValue. Values that cannot be read as
		// int, such as objects or non-numeric text, are caught the same way.
		if (jEle == null || jEle.isJsonNull()) return defaultValue;
		
		try
		{
			return jEle.getAsInt();
		}
		catch (Exception ex)
		{
			return defaultValue;
		}
	}
	
	public static String JsonToString(JsonElement ele, String defaultValue)
	{
		if (ele == null || ele.isJsonNull()) return defaultValue;
		
		try
		{
			return ele.getAsString();
		}
		catch (Exception ex)
		{
			return defaultValue;
		}
	}
	
	public static String JsonToString(JsonElement ele)
	{
		// Unlike the two-argument overload, failure gives null rather than a default.
		if (ele == null || ele.isJsonNull()) return null;
		
		try
		{
			return ele.getAsString();
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	public static double JsonToDouble(JsonElement ele, double defaultValue)
	{
		if (ele == null || ele.isJsonNull()) return defaultValue;
		
		try
		{
			return ele.getAsDouble();
		}
		catch (Exception ex)
		{
			return defaultValue;
		}
	}
	
	public static boolean JsonToBoolean(JsonElement ele, boolean defaultValue)
	{
		if (ele == null || ele.isJsonNull()) return defaultValue;
		
		try
		{
			// A non-boolean primitive is read from its text, so only "true" in any letter case
			// gives true, while "1" and "yes" give false. Objects and arrays fall to defaultValue.
			return ele.getAsBoolean();
		}
		catch (Exception ex)
		{
			return defaultValue;
		}
	}
}
