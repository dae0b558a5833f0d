package com.gallarel.olap.model.formula;

import com.gallarel.olap.IDisposable;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.OlapCustomDimension;
import com.gallarel.olap.model.OlapDocument;
import com.gallarel.olap.model.OlapField;
import com.gallarel.olap.parsor.FormulaParsor;

import java.util.Calendar;
import java.util.Iterator;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Compiles one formula into a JavaScript CompiledScript on first use, then runs it once per cell
 * with fresh bindings. A formula that fails to compile is never retried.
 */
public class OlapCalculator implements IDisposable {

	// -----------------------------
	// For calculating formula
	// -----------------------------
	private String mFormula = null;
	/**
	 * Static, so every calculator shares one engine. It is created on the first initEngine call
	 * that gets past the recursion check.
	 */
	private static ScriptEngine Engine = null;
	private FormulaParsor parsor = null;
	private CompiledScript Script = null;
	private boolean mSuccefulParse = false;
	private int mErrorCount = 0;
	private OlapDocument mDocument = null;
	private OlapField mField = null;

	/**
	 * Set before any step that can throw, so a failed parse or recursion error is permanent. Every
	 * later Evaluate returns the parse exception.
	 */
	private boolean initializationEngine = false;

	/**
	 * Initialize Calculator
	 */

	public OlapCalculator() {
	}

	/**
	 * Initialize Calculator
	 * 
	 * @param field
	 *            : OLAP field that owns the formula
	 * @param doc
	 *            : OLAP document
	 * @param formula
	 *            : formula to evalute
	 * @param checkRecuricive
	 *            : Flag to check recuricive formula fields
	 */
	public OlapCalculator(OlapField field, OlapDocument doc, String formula,
			boolean checkRecuricive) {

		mDocument = doc;
		mField = field;
		mFormula = formula;

		if (doc != null) {
			// With checkRecuricive, this may set field.hasRecursiveField, which initEngine checks
			// before compiling.
			FindUsesFields(doc.Fields, field, checkRecuricive);
		}
	}

	private void initEngine() {
		
		try {

			// The flag is flipped first, so an exception anywhere below still leaves the
			// calculator initialized but unusable.
			if (!this.initializationEngine) {
				this.initializationEngine = true;

				// Template for java function calling
				String FORMULA_TEMP = "(function(){" + "{0}" + "})()";

				// Goes to the generic catch, leaving mSuccefulParse false.
				if (this.mField != null && this.mField.hasRecursiveField)
					throw new Exception("hasRecursiveField exception - "
							+ mField.Key);

				LogManager.WriteLog("JavaScript Engine Init Start");

				// create javascript engine
				if (Engine == null)
					Engine = new ScriptEngineManager().getEngineByName("JavaScript");

				// create fomula parsor object
				parsor = new FormulaParsor(mDocument);
				
				// -------------------------
				// parse formula
				// -------------------------
				parsor.parse(mFormula);

				// create temporary java function to perfomance java-javascript
				// interop system.
				StringBuffer sbText = new StringBuffer();
				// Defined inside the wrapper function so the parsed formula can call it by name.
				// Missing arguments become false/null. Strings are returned as is, numbers go
				// through parseFloat, and any other result becomes 0.
				sbText.append("var CellValueByOffset = function(offsetRow, offsetColumn, visibleCellOnly, targetField){");
				sbText.append("\n  var vCellOnly = false;");
				sbText.append("\n  var vTagetFld = null;");
				sbText.append("\n  if(visibleCellOnly) vCellOnly = true;");
				sbText.append("\n  if(targetField) vTagetFld = targetField;");
				sbText.append("\n  var  ret = Context.OLAP_FN.CellValueByOffsetJava(offsetRow, offsetColumn, vCellOnly, vTagetFld); ");
				sbText.append("\n  if(typeof ret === 'string') {return ret;} ");
				sbText.append("\n  else if(typeof ret === 'number') {return parseFloat(ret);} ");
				sbText.append("\n  else {return 0;} ");
				sbText.append("\n}\n");

				// merge both javascript and java function calling to one
				// formula
				mFormula = FORMULA_TEMP.replace("{0}",
						sbText.toString() + parsor.ParsedFormula);

				// -------------------------------------------------
				// compile formula to high performance running code
				// -------------------------------------------------
				LogManager.WriteLog("JavaScript Engine Compile Start");
				// mFormula now holds the wrapped text, so later log lines show the full script.
				// The script's value is whatever the wrapped body returns.
				Script = ((Compilable) Engine).compile(mFormula);
				
				// Reached only when compile did not throw.
				mSuccefulParse = true;

				LogManager.WriteLog("JavaScript Engine Compile End");
			}
			
		} catch (ScriptException e) {
			// mFormula may be the original or the wrapped text, depending on where the failure
			// happened.
			LogManager.WriteLog(
					2,
					OlapCalculator.class.getSimpleName()
							+ "." + "Create()", mFormula);
			LogManager.WriteLog(OlapCalculator.class.getSimpleName()
					+ "." + "ScriptException", e);
		} catch (Exception ex) {
			LogManager.WriteLog(
					2,
					OlapCalculator.class.getSimpleName()
							+ "." + "Create()", mFormula);
			LogManager.WriteLog(OlapCalculator.class.getSimpleName()
					+ "." + "Exception", ex);
		} 
	}

	/**
	 * The static Engine is kept, since other calculators share it.
	 */
	@Override
	public void Dispose() {
		
		mFormula = null;
		parsor = null;
		Script = null;
		mDocument = null;
		mField = null;
	}

	/**
	 * Calculates formula
	 * 
	 * @param context
	 *            the calculation context
	 * @return the value of evaluation
	 */
	public DataCellValue Evaluate(OlapFunctionContext context) {

		try {

			// Initialization is lazy, so constructing a calculator never touches the engine.
			if (!this.initializationEngine) {
				this.initEngine();
			}

			if (!mSuccefulParse)
				return new DataCellValue(new Exception(
						"Formula parse Exception"));

			// From the 11th failed evaluation on, the script is no longer run. Nothing here resets
			// the counter.
			if (mErrorCount > 10)
				return new DataCellValue(new Exception(
						"limit over max evalute exception"));

			// set binding value
			Bindings bindings = Engine.createBindings();

			// set default parametes
			bindings.put("Context", context);

			// Exposes the int Calendar field numbers under dt* names.
			bindings.put("dtYear", Calendar.YEAR);
			bindings.put("dtMonth", Calendar.MONTH);
			bindings.put("dtDay", Calendar.DAY_OF_MONTH);
			bindings.put("dtHour", Calendar.HOUR_OF_DAY);
			bindings.put("dtMinute", Calendar.MINUTE);
			bindings.put("dtSecond", Calendar.SECOND);

			// set formula parameters for calculator
			if (context instanceof HeaderCellFunctionContext) {
				// Header cells have no row/column split, so the row and column flags are false and
				// the field key and label are empty.
				HeaderCellFunctionContext hCtx = (HeaderCellFunctionContext) context;

				bindings.put("IsRowGrandTotal", false);
				bindings.put("IsColGrandTotal", false);
				bindings.put("IsRowTotal", false);
				bindings.put("IsColTotal", false);
				bindings.put("IsTotal", hCtx.IsTotal);
				bindings.put("IsGrandTotal", hCtx.IsGrandTotal);
				bindings.put("IsTotalOrGrandTotal",
						(hCtx.IsTotal || hCtx.IsGrandTotal));

				bindings.put("FIELD_KEY", "");
				bindings.put("FIELD_LABEL", "");
			} else {
				// Any non-header context is cast here. Another subclass throws ClassCastException,
				// which the catch counts as an error.
				DataCellFunctionContext ctx = (DataCellFunctionContext) context;

				bindings.put("IsRowGrandTotal",
						ctx.DataCellInfo.RowInfo.IsGrandTotal);
				bindings.put("IsColGrandTotal",
						ctx.DataCellInfo.ColumnInfo.IsGrandTotal);
				bindings.put("IsRowTotal", ctx.DataCellInfo.RowInfo.IsTotal);
				bindings.put("IsColTotal",
						ctx.DataCellInfo.ColumnInfo.IsTotal);
				bindings.put("IsTotal", ctx.DataCellInfo.IsTotal());
				bindings.put("IsGrandTotal", ctx.DataCellInfo.IsGrandTotal());
				bindings.put("IsTotalOrGrandTotal",
						(ctx.DataCellInfo.IsTotal() || ctx.DataCellInfo
								.IsGrandTotal()));

				bindings.put("FIELD_KEY", ctx.DataCellInfo.DataField.Key);
				bindings.put("FIELD_LABEL", ctx.DataCellInfo.DataField.Caption);

				DataCellValue cellValue = ctx.DataCellInfo.SummaryValue;

				if (cellValue != null) {
					// Code 2 reads Text, 1 reads Number, 7 reads BoolValue and 6 reads DateValue.
					// Any other code binds null.
					switch (cellValue.ValueType) {
					case 2:
						bindings.put("CELL_VALUE", cellValue.Text);
						break;
					case 1:
						bindings.put("CELL_VALUE", cellValue.Number.doubleValue());
						break;
					case 7:
						bindings.put("CELL_VALUE", cellValue.BoolValue);
						break;
					case 6:
						bindings.put("CELL_VALUE", cellValue.DateValue);
						break;
					default:
						bindings.put("CELL_VALUE", null);
						break;
					}
				} else {
					// A missing summary value binds 0, unlike an unknown value type, which binds
					// null.
					bindings.put("CELL_VALUE", 0);
				}
			}

			// Evaluate formula which is already parse to javascript
			Object ret = Script.eval(bindings);

			return new DataCellValue(ret);

		} catch (ScriptException e) {
			// Each failure counts toward the limit checked before evaluation.
			mErrorCount++;
			LogManager.WriteLog(
					2,
					OlapCalculator.class.getSimpleName()
							+ "." + "Evaluate()", mFormula);
			LogManager.WriteLog(OlapCalculator.class.getSimpleName()
					+ "." + "Evaluate()" + "." + "Excep", e);
			return new DataCellValue(e);
		} catch (Exception ex) {
			mErrorCount++;
			LogManager.WriteLog(
					2,
					OlapCalculator.class.getSimpleName()
							+ "." + "Evaluate()", mFormula);
			LogManager.WriteLog(OlapCalculator.class.getSimpleName()
					+ "." + "Evaluate()" + "." + "Excep", ex);
			return new DataCellValue(ex);
		}
	}

	// Public methods

	/**
	 * Finds the fields used by the formulas of a field
	 * 
	 * @param allFiels
	 *            all fields
	 * @param field
	 *            olap field to find use calculate field
	 * @param checkRecuricive
	 *            checks recursive field in calculated field formula
	 * @return Fields that calculate formula uses
	 */
	public static KeyValueCollection FindUsesFields(
			KeyValueCollection allFiels, OlapField field,
			boolean checkRecuricive) {

		KeyValueCollection resultList = null;

		try {

			if (field != null) {
				// Reuses the cached list. A cached empty list has Count 0, so the formulas are
				// scanned again.
				if (checkRecuricive && field.hasRecursiveField) {
					// -----------------------------------------------
					// User select again recurive field from formula
					// Do not read formula again.
					// -----------------------------------------------
					return field.FormulaUsingFields;
				} else if (field.FormulaUsingFields != null
						&& field.FormulaUsingFields.Count() > 0) {
					// --------------------------------------------------------
					// User select normal field but field uses calculate field
					// -----------------------------------------------------
					// Do not read formula again.
					// ---------------------------------------
					return field.FormulaUsingFields;
				}
			}

			// -----------------------------------------------------------
			// Find the great granchildren (recursively) uses fields
			// -----------------------------------------------------------
			KeyValueCollection usageCalcFields = new KeyValueCollection();
			resultList = new KeyValueCollection();
			String formula = "";

			if (field != null) {
				// The field's own Formula is scanned only for SummaryType 9. Formula2 is always
				// appended.
				if (field.SummaryType == 9) {
					formula = RemoveComment(field.Formula);
				} 

				// check a formula
				if (!Utility.IsNullOrEmpty(formula, true))
					formula += "\n";

				formula += RemoveComment(field.Formula2);

				// -------------------------------------------------------------
				// adjust dimension field, now it uses common formula field.
				// loop all custom dimension fields
				// -------------------------------------------------------------
				if (field.CustomDimensionList != null) {

					Iterator<KeyValueItem> items = field.CustomDimensionList.getIterator();
					OlapCustomDimension cus = null;

					// loop to find use fields in calculated header field
					while (items.hasNext()) {

						cus = (OlapCustomDimension) items.next();

						if (cus == null)
							continue;

						// check a formula
						if (!Utility.IsNullOrEmpty(cus.Formula, true))
							formula += "\n" + RemoveComment(cus.Formula);

						// check a data cell formula
						if (!Utility.IsNullOrEmpty(cus.DataCellFormula, true))
							formula += "\n"
									+ RemoveComment(cus.DataCellFormula);
					}
				}
			}

			// init start checking parameters 
			if (Utility.IsNullOrEmpty(formula, true))
				return resultList;

			// Scans for [name] tokens. Text outside brackets is ignored, and a second '[' discards
			// the partial name.
			char c = ' ';
			boolean startBracket = false;
			String fieldName = "";

			OlapField fld = null;

			// loop to find use fields in field formula
			for (int i = -1; i < formula.length();) {

				if ((i + 1) >= formula.length())
					break;

				// adjust index and read char
				c = formula.charAt(++i);

				switch (c) {

				case '[':
					startBracket = true;
					fieldName = "";
					break;

				case ']':

					startBracket = false;

					// A self-reference marks the field recursive. The catch then caches the
					// partial result on the field.
					if (field != null && fieldName.equals(field.Key)
							&& checkRecuricive) {
						field.hasRecursiveField = true;
						throw new Exception("Recursive call error - "
								+ fieldName);
					}

					// continue here skips to the next character of the for loop, not out of the
					// switch only.
					if (resultList.ContainsKey(fieldName))
						continue;

					if (!allFiels.ContainsKey(fieldName))
						continue;

					// Each field's formulas are appended at most once. This bounds the growth of
					// formula when fields refer to each other.
					if (usageCalcFields.ContainsKey(fieldName))
						continue;

					fld = (OlapField) allFiels.get(fieldName);

					if (fld == null)
						continue;

					// Calculated fields (SummaryType 9) are not returned. Their formula is
					// appended so the fields they use are found instead.
					if (fld.SummaryType == 9)
						formula += "\n" + RemoveComment(fld.Formula);
					else
						resultList.Add(fld);

					// check fo useage dimension fields
					if (fld.CustomDimensionList != null) {

						Iterator<KeyValueItem> items = fld.CustomDimensionList
								.getIterator();
						OlapCustomDimension cus = null;

						while (items.hasNext()) {

							cus = (OlapCustomDimension) items.next();

							if (cus == null)
								continue;

							// Appended even when empty; RemoveComment turns null into "".
							formula += "\n" + RemoveComment(cus.Formula);
							formula += "\n"
									+ RemoveComment(cus.DataCellFormula);
						}
					}

					usageCalcFields.Add(fld);
					break;

				default:

					if (startBracket)
						fieldName += c;
					break;
				}
			}

			if (field != null)
				field.FormulaUsingFields = resultList;

		} catch (Exception ex) {

			LogManager.WriteLog(OlapCalculator.class.getSimpleName()
					+ "." + "FindUsesFields()", ex);

			// resultList is null if the failure came before it was created.
			if (field != null)
				field.FormulaUsingFields = resultList;

		}

		return resultList;
	}

	public static String RemoveComment(String cmd) {
		
		try {

			// check parameter
			if (cmd == null || cmd.length() < 1)
				return "";

			StringBuffer buffer = new StringBuffer();

			char[] allCommands = cmd.toCharArray();

			// flags
			Boolean startSingleQuot = false;
			Boolean startDoubleQuot = false;
			Boolean startLineComment = false;
			Boolean startMLineComment = false;

			for (int i = 0; i < allCommands.length; i++) {

				// check the line comment start
				if (startLineComment && allCommands[i] == '\n') {

					startLineComment = false;
					buffer.append('\n');

					// check end m-line comment
				} else if (startMLineComment && allCommands[i] == '*'
						&& (i + 1) < allCommands.length
						&& allCommands[i + 1] == '/') {

					// Skips both '*' and '/' of the closing marker.
					startMLineComment = false;
					i++;
					continue;

				} else {

					// check comment and string

					switch (allCommands[i]) {
					case '\'':
						if (!startLineComment && !startMLineComment
								&& !startDoubleQuot)
							startSingleQuot = !startSingleQuot;
						break;
					case '\"':
						if (!startLineComment && !startMLineComment
								&& !startSingleQuot)
							startDoubleQuot = !startDoubleQuot;
						break;
					case '/':

						// check comment; '//' and '/*' inside a string literal are text
						if (!startSingleQuot && !startDoubleQuot
								&& (i + 1) < allCommands.length) {
							if (allCommands[i + 1] == '/') {
								startLineComment = true;
								i++;
							} else if (allCommands[i + 1] == '*') {
								startMLineComment = true;
								i++;
							}
						}
						break;
					}

					// Also drops the '/' that opened a comment, because the flag is already set.
					if (!startLineComment && !startMLineComment)
						buffer.append(allCommands[i]);
				}

			} // for loop

			return buffer.toString();

		} catch (Exception ex) {
			// Any failure returns the input unchanged.
			return cmd;
		}
	}

	/**
	 * Find fields for the specifed formula
	 * 
	 * @param allFiels
	 *            all fields
	 * @param formula
	 *            formula to find used fields
	 * @return fields used in formula
	 */
	public static KeyValueCollection FindUsesFields(
			KeyValueCollection allFiels, String formula) {

		// Unlike the other overload, this one neither follows nested formulas nor checks for
		// duplicates. Each matching occurrence is added.
		KeyValueCollection resultList = null;

		try {

			resultList = new KeyValueCollection();
			formula = RemoveComment(formula);

			char c;
			OlapField fld = null;
			boolean startBracket = false;
			String fieldName = "";

			// loop to find use fields in calculated header field
			for (int i = -1; i < formula.length();) {

				// find location
				if ((i + 1) >= formula.length())
					break;

				c = formula.charAt(++i);

				switch (c) {
				case '[':
					startBracket = true;
					fieldName = "";
					break;

				case ']':

					startBracket = false;

					// find object
					if (allFiels.ContainsKey(fieldName)) {
						fld = (OlapField) allFiels.get(fieldName);

						if (fld != null) {
							resultList.Add(fld);
						}
					}
					break;
				default:

					if (startBracket)
						fieldName += c;
					break;
				}
			}

		} catch (Exception ex) {

			LogManager.WriteLog(OlapCalculator.class.getSimpleName()
					+ "." + "FindUsesFields" + "(" + "Formula="
					+ formula + ")", ex);

		}

		return resultList;
	}

}
