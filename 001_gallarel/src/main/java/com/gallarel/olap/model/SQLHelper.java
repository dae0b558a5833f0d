/*
 * Rewrites SQL text held by an OLAP document's data source into runnable form. removeSQLComments
 * strips comments first. getQueryParameters then collects colon-prefixed names found outside
 * quotes. getBindingSQL registers any new names in the data source's parameter collection and
 * joins each parameter's values into one literal. bindQueryparam splices that literal in where
 * each name occurs, honouring % wildcards, an @ line-delete marker and a $ session-value marker.
 * IsProcedure uses the same comment stripping to tell a call or block from a query.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;

import java.util.Iterator;

/**
 * All members are static and the class has no fields, so calls share no state of their own.
 */
public class SQLHelper {

	public static String removeSQLComments(String sql) {
		StringBuffer buffer = null;
		try {
			if (sql == null) return "";
			boolean uselineComment = false;
			// Without a line break a -- comment could never be closed, so -- is treated as a
			// comment start only when the text spans lines.
			if (sql.contains("\r") || sql.contains("\n")) {
				uselineComment = true;
			}
			
			char[] arrChars = sql.toCharArray();
			buffer = new StringBuffer(arrChars.length);
			boolean startLineComment = false;
			boolean startMultiLineComment = false;

			boolean startSingleQuot = false;
			boolean startDoubleQuot = false;

			int len = arrChars.length;
			char next = 0;
			for (int i = 0; i < len; i++) {
				// Look-ahead character; at the end of input a placeholder is used that matches no
				// marker, so no check reads past the last character.
				next = i + 1 < len ? arrChars[i + 1] : 88; // X

				switch (arrChars[i]) {
				case '\n':
					// enter key

					if (startMultiLineComment) {
						// ignore
					} else {
						// A line break ends a line comment and is itself kept, while a directly
						// following \r or \n is skipped, so "--x\r\n" leaves just "\r".
						if (startLineComment) {
							startLineComment = false;
							if (next == '\r' || next == '\n') {
								// ignore next enter key
								i++;
							}
						}

						buffer.append(arrChars[i]);
					}
					break;

				case '\r':
					// enter key
					if (startMultiLineComment) {
						// ignore
					} else {
						if (startLineComment) {
							startLineComment = false;
							if (next == '\r' || next == '\n') {
								i++;
							}
						}

						buffer.append(arrChars[i]);
					}
					break;

				case '*':
					if (startLineComment) {
						// ignore
					} else if (startMultiLineComment) {
						if (next == '/') {
							// finish start multi line comment
							startMultiLineComment = false;
							i++;
						}
					} else {
						buffer.append(arrChars[i]);
					}

					break;

				case '-':
					if (startLineComment || startMultiLineComment) {
						// ignore
					} else {
						if (next == '-' && !startSingleQuot && !startDoubleQuot) {
							if(uselineComment) {
								// start line comment
								startLineComment = true;							
							}else {
								buffer.append(arrChars[i]);
							}
							// ignore next character
							i++;
						} else {
							buffer.append(arrChars[i]);
						}
					}

					break;

				case '/':
					if (startLineComment || startMultiLineComment) {
						// ignore
					} else {
						if (next == '*' && !startSingleQuot && !startDoubleQuot) {
							// start multi line comment
							startMultiLineComment = true;

							next = (i + 2 < len) ? arrChars[i + 2] : 88; // X

							if (next == '+') {
								// optimizer hint (/*+ ... */), do not delete
								startMultiLineComment = false;
							}

							if (startMultiLineComment) {
								// ignore next character
								i++;
							}
						}

						if (!startMultiLineComment) {
							// current comment sign is not multi line comment
							// then write to buffer
							buffer.append(arrChars[i]);
						}
					}

					break;

				case '\'':
					if (startLineComment || startMultiLineComment) {
						// line comment or multi line comment, ignore it
					} else {
						// A quote flag toggles only when not inside the other kind, so the
						// apostrophe in a double-quoted "it's" does not open a string.
						if (!startDoubleQuot) {
							// only process single quot if current is not in
							// double quot
							startSingleQuot = !startSingleQuot;
						}

						buffer.append(arrChars[i]);
					}

					break;

				case '"':
					if (startLineComment || startMultiLineComment) {
						// line comment or multi line comment, ignore it
					} else {
						if (!startSingleQuot) {
							// only process double quot if current is not in
							// single quot
							startDoubleQuot = !startDoubleQuot;
						}

						buffer.append(arrChars[i]);
					}

					break;

				default:
					if (startLineComment || startMultiLineComment) {
						// ignore line comment or multi line comment
					} else {
						buffer.append(arrChars[i]);
					}
					break;
				}
			}
			
			arrChars = null;
			return buffer.toString();
		}catch(Exception ex) {
			LogManager.WriteLog("SQLHelper.removeSQLComments()", ex);
			return sql;
		}
	}
	
	/**
	 * Strips comments, upper-cases and trims, then returns true when EXEC or DECLARE first appears
	 * within the first five characters, {CALL within the first fifteen, or the whole text is
	 * wrapped in braces. Text starting with SELECT or WITH, anything else and any exception give
	 * false. Example: "  exec dbo.p" trims to EXEC at index 0, so true.
	 */
	public static boolean IsProcedure(String sql) {
		try {
			if (sql == null) {
				return false;
			}

			String cmd = removeSQLComments(sql);
			cmd = cmd.toUpperCase().trim();

			if (cmd.indexOf("EXEC") >= 0 && cmd.indexOf("EXEC") < 5) {
				return true;
			} else if (cmd.indexOf("{CALL") >= 0 && cmd.indexOf("{CALL") < 15) {
				return true;
			} else if (cmd.indexOf("DECLARE") >= 0 && cmd.indexOf("DECLARE") < 5) {
				return true;
			} else if (cmd.startsWith("SELECT")) {
				return false;
			} else if (cmd.startsWith("WITH")) {
				return false;
			} else if (cmd.startsWith("{") && cmd.endsWith("}")) {
				return true;
			} else {
				return false;
			}

		}catch(Exception ex) {
			return false;
		}
	}
	
	/**
	 * Collects each :name that appears outside quotes, where a name runs over letters, digits,
	 * '.', '_' and '$'. Errors are swallowed and whatever was gathered so far is returned.
	 * Example: "a = :id AND b = ':x'" yields only ":id".
	 */
	public static KeyValueCollection getQueryParameters(String sql) {		
		KeyValueCollection result = new KeyValueCollection();	
			
		try {
			if (Utility.IsNullOrEmpty(sql)) return result;
			
			//remove "::" so it is not taken as a parameter start
			String text = sql.replace("::", "");
			
			char[] arrChars = text.toCharArray();
			
			boolean bStartSingleQuot = false;
			boolean bStartDoubleQuot = false;
			boolean bStartFlag = false;		
			// text is reused as the name being built; while bStartFlag is set it begins with ':'.
			text = "";
			
			int len = arrChars.length;
			
			char c;
			for(int i=0;i<len;i++) {
				c = arrChars[i];
				
				switch(c) {					
					case '\'':
					{
						// Unlike removeSQLComments, the two quote kinds toggle independently here,
						// each flipping on every occurrence.
						bStartSingleQuot = !bStartSingleQuot;
					}
					break;
					
					case '"':
					{
						bStartDoubleQuot = !bStartDoubleQuot;
					}
					break;	
					
					case ':':
					{
						if (bStartSingleQuot || bStartDoubleQuot) {
							break;
						}
						
						// A colon right after a name closes it before starting the next, so ":a:b"
						// yields ":a" and ":b".
						if(bStartFlag && text.length() > 0) {
							result.Add(text);
						}		
						text = ":";
						bStartFlag = true;
					}
					break;					
					
					
					default:
					{
						if(bStartFlag) {
							//start check								
							if(isVariableChar(c)) {
								//variable character
								text += c;
							}
							else {
								//exit variable
								if (text.length() > 1) {
									// A length above one means at least one name character
									// followed the colon, so "a : b" adds nothing.
									result.Add(text);
								}
								
								text = "";
								bStartFlag = false;
							}		
						}
					}
				}
			}			
			
			// A name running to the end of the text is never closed by a following character, so
			// it is added here.
			if(!Utility.IsNullOrEmpty(text)) {
				//last parameter
				if(text.startsWith(":") && text.length() >= 2) {
					result.Add(text);
				}
			}
		}
		catch(Exception e) {
			
		}
		
		return result;
	}

	/**
	 * '.' lets a dotted name such as :a.b count as one name; '$' is accepted too, so ":id$" is
	 * collected whole.
	 */
	private static boolean isVariableChar(char ch) {
		if (ch == '.') return true;
		if (ch == '_') return true;
		if (ch == '$') return true;
				
		return Character.isLetterOrDigit(ch);		
	}

	/**
	 * Strips comments, adds to ds.Params every query parameter it does not yet hold, then binds
	 * each parameter in the collection's descending-iterator order. ds.Params is changed in place,
	 * so new entries stay on the data source. On an exception it logs and returns the text bound
	 * so far, untrimmed.
	 */
	public static String getBindingSQL(OlapDocument doc) {
		String result = "";
		
		try {
			DataSourceModel ds = doc.DataSource;
			result = removeSQLComments(ds.SqlText);
			
			if(Utility.IsNullOrEmpty(result, true)) return "";

			// 1. extract all param keys
			KeyValueCollection queryParams = getQueryParameters(result);
			if(ds.Params == null) ds.Params = new KeyValueCollection();
			if(queryParams != null) {
				Iterator<KeyValueItem> items = queryParams.getDescendingIterator();
				while (items.hasNext()) {					
					KeyValueItem kitem = items.next();
					
					// Entries already present keep their type and values; for new keys the prefix
					// test is case-insensitive.
					if (!ds.Params.ContainsKey(kitem.Key)) {
						QueryParam item;
						//keys starting with :VN_ or VN_ are variables (bound without quotes)
						if (kitem.Key.toUpperCase().startsWith(":VN_") || kitem.Key.toUpperCase().startsWith("VN_")) {							
							item = new QueryParam(kitem.Key, 0);
						}
						else {
							item = new QueryParam(kitem.Key, 1);
						}
						
						ds.Params.Add(item);
					}
				}
			
			}
			
			
				
			Iterator<KeyValueItem> items = ds.Params.getDescendingIterator();			
			
			while (items.hasNext()) {
				// Each entry must be a QueryParam; otherwise the cast throws and the catch below
				// ends binding.
				QueryParam item = (QueryParam) items.next();
				
				String value = "";

				// Joins all values with commas into one literal. Example with ParamType 1: values
				// O'Brien and 'x' give 'O''Brien','x'. Null Values leaves the value "".
				if(item.Values != null) {
					for (String v : item.Values) {
						if(!Utility.IsNullOrEmpty(value)) {
							value += ",";
						}
					
						if(item.ParamType == 0) {
							value += v;
						}
						else {
						
							// A value that is one whole quoted literal is kept as it is; any other
							// value is quoted with its quotes doubled.
							if (v.matches("'[^']*(''[^']*)*'")) {
								value += v;
							}
							else {
								value += "'" + v.replace("'", "''")  + "'";
							}
						}
					}
				}
				
				// The session value is fetched for every parameter but used only where the name is
				// followed by '$' in the SQL.
				result = bindQueryparam(result, item.Key, value, item.ParamType, doc.getWASSessionValue(item.Key));				
			}
			
			return result.trim();
		}
		catch(Exception ex) {			
			LogManager.WriteLog("SQLHelper.getBindingSQL()", ex);
			return result;
		}								
	}
	
	/**
	* <p> start bind query param
	* @param query
	* @param key
	* @param pvalue
	* @param type
	* @param sessionValue
	* @return 
	*/
	public static String bindQueryparam(String query,
								   String key,
								   String pvalue,
								   int type,
								   String sessionValue) 
	{		
		// Returning early when the value equals the key keeps a name from being replaced by
		// itself.
		if (key.equals(pvalue)) {
			//not change
			return query;
		}
		
		String resultSQL = query;
		int iPos = 0;
		String processBeforeText = resultSQL;
		
		String value = pvalue; 
		
		//do replace for all params
		while (iPos < resultSQL.length()) {					
			// reset value, it may have been replaced by the session variable
			value = pvalue;
			
			// The search resumes from the last match position; matching is a plain substring test,
			// so ":id" also matches the start of ":id2".
			iPos = resultSQL.indexOf(key, iPos);
			if (iPos < 0)
				break;

			processBeforeText = resultSQL;

			boolean bIsLineDelete = false;
			boolean bNextIsPercent = false;
			boolean bPreIsPercent = false;	
			// using session variable for query parameter
			boolean bUseSessionVariable = false;

			try {
				// Markers are '%' just before the key, '@' before that '%' or directly before the
				// key, and '%' or '$' just after it. Example: "@%:p%" sets the line-delete flag
				// and both percent flags.
				if (iPos > 0) {
					bPreIsPercent = "%".equals(resultSQL.substring(iPos - 1, iPos));

					if (bPreIsPercent) {
						if (iPos > 1) {
							bIsLineDelete = "@".equals(resultSQL.substring(
									iPos - 2, iPos - 1));
						}
					} else {
						bIsLineDelete = "@".equals(resultSQL.substring(
								iPos - 1, iPos));
					}
				} else {
					bIsLineDelete = false;
				}

				if (resultSQL.length() > iPos + key.length()) {
					if ("%".equals(resultSQL.substring(iPos + key.length(),
							iPos + key.length() + 1))) {
						bNextIsPercent = true;
					} else if ("$".equals(resultSQL.substring(iPos + key.length(),
									iPos + key.length() + 1))) {
						// using session variable for query parameter
						bUseSessionVariable = true;
					}
				}
			} catch (Exception ex) {
			}
			
			// The shifts widen the cut so the marker characters go along with the key; for
			// "@%:p%", beforeText loses two characters and afterText one.
			int preShiftIdx = 0;
			int nxtShiftIdx = 0;
			
			if (bPreIsPercent) {
				preShiftIdx ++;
			}

			if (bIsLineDelete) {
				preShiftIdx ++;
			}			
			
			if (bNextIsPercent) {
				nxtShiftIdx ++;
			}			
			
			if (bUseSessionVariable) {
				// using session variable for query parameter
				nxtShiftIdx ++;
				
				value = sessionValue;
			}
			
			String beforeText = resultSQL.substring(0, iPos - preShiftIdx);
			String afterText = resultSQL.substring(iPos + key.length() + nxtShiftIdx);
			
			// One of four outcomes follows: a real value is bound, an empty value with '@' deletes
			// the line, the literal '' is kept as an empty string, or another empty value still
			// binds.
			if (!Utility.IsNullOrEmpty(value) && !value.equals("''")) {
				//value is not null/empty, and not empty quote (value has at least one value)
				//01:binding
				
				if(type == 0) {
					//variable
					resultSQL = beforeText + value + afterText;		
				}
				else {
					//string - binding with quote (')
					if(value.startsWith("'") && value.endsWith("'")) {	
						
						// The outer quotes are peeled so wildcards land inside; the list 'a','b'
						// with both % flags becomes '%a','b%'.
						value = value.substring(1, value.length()-1);					
												
						if(bPreIsPercent) {
							value = "%" + value;
						}
						
						if(bNextIsPercent) {
							value = value + "%";
						}
					}
					else {
						if(bPreIsPercent) {
							value = "%" + value;
						}
						
						if(bNextIsPercent) {
							value = value + "%";
						}
					}
		
					resultSQL = beforeText + "'" + value + "'" + afterText;
				}			
			} 
			else if (bIsLineDelete) {
				//02: delete whole line
				int idx = Math.max(beforeText.lastIndexOf("\n"),
						beforeText.lastIndexOf("\r"));
				// The line is cut from the newline before the key up to, not including, the
				// newline after it: "x\nAND a = @:p\ny" becomes "x\ny". With no newline on a side,
				// everything on that side goes.
				if (idx >= 0) {
					beforeText = beforeText.substring(0, idx);
					// The next search starts where the removed line was.
					iPos = idx;
				} else {
					beforeText = "";
				}

				idx = -1;

				int nIDX = afterText.indexOf("\n", 0);
				int rIDX = afterText.indexOf("\r", 0);

				if (nIDX >= 0) {
					idx = nIDX;
				}

				if (rIDX >= 0) {
					if (idx >= 0) {
						idx = Math.min(idx, rIDX);
					} else {
						idx = rIDX;
					}
				}

				if (idx >= 0) {
					afterText = afterText.substring(idx + 0);
				} else {
					afterText = "";
				}

				resultSQL = beforeText + afterText;				
			}
			else if (value.equals("''")) {
				//03: empty quote (two quot characters)						
				
				value = "'";
				
				// With percent markers the empty literal becomes a pure wildcard; %:p% gives '%%'.
				if (bPreIsPercent) {
					value +="%";
				}

				if (bNextIsPercent) {
					value +="%";
				}

				value += "'";

				resultSQL = beforeText + value + afterText;
			} 
			else {				
				//04: binding
				if(type == 0) {
					//variable
					resultSQL = beforeText + value + afterText;							
				}
				else {// normal string 
					// Reached when Utility reports the value empty and no '@' was found, so the
					// key is still replaced, for type 1 by a quoted literal holding only any %
					// wildcards.
					if (value.startsWith("'") && value.endsWith("'")) {
						
						value = value.substring(1, value.length()-1);						
						
						if(bPreIsPercent) {
							value = "%" + value;
						}

						if(bNextIsPercent) {
							value += "%";
						}
					}
					else {
						if(bPreIsPercent) {
							value = "%" + value;
						}
						
						if(bNextIsPercent) {
							value +="%";
						}						
					}

					resultSQL = beforeText + "'" + value + "'" + afterText;
				}
			}						
			
			//infinite loop prevention
			if (processBeforeText.equals(resultSQL)) {
				break;
			}
		}
		
		return resultSQL;
	}


}
