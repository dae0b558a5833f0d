/*
 * Sets up one shared document with two measures, a dimension and a :RATE variable, plus a single
 * data row (SALES 200, COST 50, REGION North). Each test does one of two things. It compares the
 * JavaScript text FormulaParsor produces, through parse, or it evaluates a formula against that
 * row through eval, which builds an OlapCalculator and a HeaderCellFunctionContext.
 */
package com.gallarel.olap.parsor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gallarel.olap.data.DataRow;
import com.gallarel.olap.data.DataTable;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.model.DataCellValue;
import com.gallarel.olap.model.Enums;
import com.gallarel.olap.model.OlapDocument;
import com.gallarel.olap.model.OlapField;
import com.gallarel.olap.model.formula.HeaderCellFunctionContext;
import com.gallarel.olap.model.formula.OlapCalculator;

import java.sql.Types;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Formulas are translated by FormulaParsor and really evaluated by OlapCalculator (Nashorn). */
class FormulaParsorTest {

	private static OlapDocument doc;
	private static DataRow row;

	@BeforeAll
	static void setUp() throws Exception {
		LogManager.Create(0, null); // console logging, no log files
		doc = new OlapDocument();
		doc.Fields.Add(new OlapField("SALES", "Sales", Enums.enCategory.Measure, 4));
		doc.Fields.Add(new OlapField("COST", "Cost", Enums.enCategory.Measure, 4));
		doc.Fields.Add(new OlapField("REGION", "Region", Enums.enCategory.Dimension, 1));
		doc.Variables.Add(":RATE", "0.5");
		DataTable table = new DataTable("T");
		table.AddColumn("SALES", Types.DOUBLE);
		table.AddColumn("COST", Types.DOUBLE);
		table.AddColumn("REGION", Types.VARCHAR);
		// Numbers are set by column name, while the region text is added by its position 2, the
		// third column.
		row = table.AppendRow();
		row.setData("SALES", 200.0);
		row.setData("COST", 50.0);
		row.AddString(2, "North");
	}

	private static DataCellValue eval(String formula) {
		OlapCalculator calc = new OlapCalculator(null, doc, formula, false);
		return calc.Evaluate(new HeaderCellFunctionContext(doc, row, false, false));
	}

	private static String parse(String formula) throws Exception {
		FormulaParsor p = new FormulaParsor(doc);
		p.parse(formula);
		return p.ParsedFormula;
	}

	/**
	 * ValueType 1 is the numeric result. The text is put in the message so that an error shows
	 * when the type differs.
	 */
	private static void assertNumber(double expected, DataCellValue v) {
		assertEquals(1, v.ValueType, "value type (text: " + v.Text + ")");
		assertEquals(expected, v.Number.doubleValue(), 1e-9);
	}

	@Test
	void measureRatioAndStatements() throws Exception {
		// Field captions become Context.getFieldValue calls on the field code. The expression is
		// wrapped as a returned, parenthesised value, and the trailing semicolon is dropped.
		assertEquals("\nreturn (Context.getFieldValue(\"SALES\") / Context.getFieldValue(\"COST\")\n);",
				parse("[Sales] / [Cost];"));
		// 200 / 50 = 4. After it, 4 * 100 = 400, 200 > 100 gives 1, v = 1 times 3 gives 3, and 200
		// * 0.5 = 100. Fields match by code or caption in any case.
		assertNumber(4, eval("[Sales] / [Cost]"));
		assertNumber(400, eval("var r = [SALES] / [cost];\n r * 100;"));
		assertNumber(1, eval("if ([Sales] > 100) { return 1; } return 2;"));
		assertNumber(3, eval("if ([Sales] > 100) { v = 1 } else { v = 2 }\n v * 3"));
		assertNumber(100, eval("[Sales] * :RATE")); // document variable as a string literal
	}

	@Test
	void textFunctionsAreCaseInsensitiveAndTyped() throws Exception {
		String js = parse("left([Region], 2) + UPPER(\"x\")");
		// Function names match in any case and are written with the TEXT_FN method's spelling. A
		// field passed to a text function is read with getFieldText.
		assertTrue(js.contains("Context.TEXT_FN.Left(Context.getFieldText(\"REGION\"), 2)"), js);
		assertTrue(js.contains("Context.TEXT_FN.Upper(\"x\")"), js);
		DataCellValue v = eval("left([Region], 2) + upper(\"x\")");
		// Left("North", 2) is "No", joined to Upper("x") = "X".
		assertEquals("NoX", v.Text);
		assertEquals("North", eval("[Region]").Text); // dimension in value position -> getFieldText
		assertTrue(parse("s.left(1)").contains("(s.left(1)"), "member calls stay as written");
	}

	@Test
	void fieldTypedArgumentsBecomeNames() throws Exception {
		String js = parse("Sum([Sales]) + Area([Region]) + CellValueByOffset(0, -1, true, [Cost])");
		// For these functions a lone field argument is passed as its quoted code. A field inside a
		// larger expression, as in Sum([Sales] * 2), stays a value.
		assertTrue(js.contains("Context.OLAP_FN.Sum(\"SALES\")"), js);
		assertTrue(js.contains("Context.OLAP_FN.Area(\"REGION\")"), js);
		assertTrue(js.contains("CellValueByOffset(0, -1, true, \"COST\")"), js);
		assertTrue(parse("Sum([Sales] * 2)").contains("Sum(Context.getFieldValue(\"SALES\") * 2)"));
		assertNumber(201, eval("Sum([Sales]) + Area([Region])"));
		assertEquals(true, eval("InList([Region], [\"South\", \"North\"])").BoolValue);
	}

	@Test
	void arrayArgumentsReachJavaAsObjectArrays() throws Exception {
		String js = parse("Sum([1, 2, [Cost]])");
		// A list literal reaches Java through Java.to as Object[]. Fields inside it stay values,
		// so the sum is 1 + 2 + 50 = 53.
		assertTrue(js.contains("Context.OLAP_FN.Sum(Java.to([1, 2, Context.getFieldValue(\"COST\")], \"java.lang.Object[]\"))"), js);
		assertNumber(53, eval("Sum([1, 2, [Cost]])"));
		// Brackets right after a name are a subscript: [Cost] / 25 = 2 picks 30, and 30 / 10 = 3.
		assertNumber(3, eval("var a = [10, 20, 30]; a[[Cost] / 25] / 10")); // subscript, not a field
	}

	@Test
	void commentsAreRemovedButUrlsInStringsKept() throws Exception {
		assertEquals("a  + \"http://x//y\" + '/*z*/'",
				FormulaParsor.removeComments("a /* note */ + \"http://x//y\" + '/*z*/'// tail"));
		DataCellValue v = eval("// picture\nIMG(\"http://x/a.png\", 10, 20) /* size */");
		// ValueType 9 is the image result, whose text is JSON naming the image URL.
		assertEquals(9, v.ValueType, v.Text);
		assertTrue(v.Text.contains("\"Image\":\"http://x/a.png\""), v.Text);
	}

	/** The message parse throws for formula; null when it does not throw. */
	private static String error(String formula) {
		try {
			parse(formula);
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	@Test
	void unbalancedFormulasThrow() {
		// parse throws a message naming the unbalanced symbol. eval of the same formula does not
		// throw; it returns ValueType 5 instead.
		assertTrue(error("[Sales] / ([Cost]").startsWith("Unbalanced '('"));
		assertTrue(error("Left([Region, 2)").startsWith("Unbalanced '['"));
		assertTrue(error("Upper(\"abc)").startsWith("Unbalanced \""));
		assertEquals(5, eval("[Sales] / ([Cost]").ValueType); // calculator reports the parse error
	}
}
