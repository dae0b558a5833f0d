/*
 * Builds SQL text that wraps a data source's query as a subquery aliased MSH, then groups,
 * aggregates or filters its columns according to the document's field layout and current command.
 * The public entry points pick one of three builders from CommandType: a grouped data query, a
 * grouped query over the command's target field for a filter list, or an ungrouped export query.
 * Each builder first calls divideFieldsByArea to sort fields into filter, group and aggregate
 * collections, then assembles a head, a body and a tail. getWithGroupbySQL joins these parts,
 * moving a leading WITH clause in front of the head, and when a DOM document and root are given,
 * makeCachSQL writes the parts as CDATA nodes. The builders also write ExecutedGroupByType and
 * other flags back onto the fields, and mUseWithSQL carries the WITH decision from the join step
 * to the caching step and to getHybridCachSQL.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.exception.FieldNotFoundException;
import com.gallarel.olap.model.formula.OlapCalculator;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each instance is bound to one OlapDocument, and every build rewrites mUseWithSQL, so one
 * instance builds one statement at a time.
 */
public class HybridSQLHelper {
	/**
	 * Supplies the fields, the data source SQL and the command settings that every builder reads;
	 * the builders also change the OlapField objects it holds.
	 */
	private OlapDocument Document;
	/**
	 * Alias given to the wrapped source query. getColumnName puts it in front of column names and
	 * every tail opens with ') MSH', so both must stay the same.
	 */
	private final String TABLE_ALIAS = "MSH";
	/**
	 * Set once in the constructor; when false, a name is quoted only if it contains a space.
	 */
	private boolean UseColumnNameInDoubleQuotation;
	/**
	 * Suffix for the companion COUNT column written next to each AVG; for example, key Price gives
	 * the alias Price_OF_COUNT.
	 */
	public static final String HYBRID_COLUMN_NAME_OF_COUNT = "_OF_COUNT";
	/**
	 * Suffix for the companion SUM column written next to each AVG; for example, key Price gives
	 * the alias Price_OF_SUM.
	 */
	public static final String HYBRID_COLUMN_NAME_OF_SUM = "_OF_SUM";
	/**
	 * 使用WITH语句的SQL
	 */
	private boolean mUseWithSQL;

	/**
	 * Reads only doc.DataSource.DBType, so doc and its DataSource must be non-null here.
	 */
	public HybridSQLHelper(OlapDocument doc) {
		Document = doc;

		// decide whether column names are always double quoted
		switch (doc.DataSource.DBType) {
		// DBType 14, 15, 50 and 55 leave names bare unless they contain a space; every other value
		// quotes every name.
		case 14:
		case 15:
		case 50:
		case 55:
			UseColumnNameInDoubleQuotation = false;
			break;

		default:
			UseColumnNameInDoubleQuotation = true;
			break;
		}
	}

	/**
	 * With useAlias the name gets the prefix MSH.; it is wrapped in double quotes when quoting is
	 * on or when the name contains a space. Examples: key Sales Amount gives MSH."Sales Amount" in
	 * either mode. Key Region gives MSH."Region" with quoting on and MSH.Region with it off;
	 * without the alias it gives "Region" or Region. Callers always pass literal true or false, so
	 * the boxed flag is never null.
	 */
	private String getColumnName(String fldName, Boolean useAlias) {
		if (useAlias) {
			if (UseColumnNameInDoubleQuotation == false) {
				if (fldName.indexOf(" ") >= 0) {
					return new StringBuilder(TABLE_ALIAS).append(".").append("\"").append(fldName).append("\"").toString();
				} else {
					return new StringBuilder(TABLE_ALIAS).append(".").append(fldName).toString();
				}
			} else {
				return new StringBuilder(TABLE_ALIAS).append(".").append("\"").append(fldName).append("\"").toString();
			}
		} else {
			if (UseColumnNameInDoubleQuotation == false) {
				if (fldName.indexOf(" ") >= 0) {
					return new StringBuilder("\"").append(fldName).append("\"").toString();
				} else {
					return new StringBuilder().append(fldName).toString();
				}
			} else {
				return new StringBuilder("\"").append(fldName).append("\"").toString();
			}
		}
	}

	/**
	 * 获得用于缓存的HybridSQL(全量)
	 * 
	 * @throws FieldNotFoundException
	 */
	public String getHybridSQLForCache() throws FieldNotFoundException {
		// Unlike getHybridSQL there is no case 1, so command type 1 falls to the default and
		// yields the full grouped data SQL, not a filter list. Passing null for doc and root means
		// no XML nodes are written.
		switch (Document.OlapCommand.CommandType) {
		case 2:
			if (Document.OlapCommand.IsDataExportCommand()) {
				return getHybridExportSQL(null, null);
			} else {
				return getHybridDataSQL(null, null);
			}
		default:
			return getHybridDataSQL(null, null);
		}
	}

	/**
	 * Command type 1 builds the filter-list query for the field named by CommandParam. Type 2
	 * builds either the ungrouped export query or the grouped data query. Any other type builds
	 * the grouped data query. Each builder logs a failure and returns null.
	 */
	public String getHybridSQL() throws FieldNotFoundException {
		switch (Document.OlapCommand.CommandType) {
		case 1:
			return getHybridFilterSQL(null, null);
		case 2:
			if (Document.OlapCommand.IsDataExportCommand()) {
				return getHybridExportSQL(null, null);
			} else {
				return getHybridDataSQL(null, null);
			}
		default:
			return getHybridDataSQL(null, null);
		}
	}

	/**
	 * 获得用于缓存的HybridSQL(直接返回ExtendSQL节点)
	 * 
	 * @param doc
	 * @param root
	 * @throws FieldNotFoundException
	 */
	public boolean getHybridCachSQL(Document doc, Element root) throws FieldNotFoundException {
		// Cleared first so that a build which fails before reaching getWithGroupbySQL reports
		// false; a successful build sets it again.
		mUseWithSQL = false;
		// Uses the same dispatch as getHybridSQL, but the returned strings are dropped. The output
		// that matters here is the ExtendSQL element, plus EXT_SQL_PART_1 and EXT_SQL_PART_2 for
		// WITH bodies, appended to root.
		switch (Document.OlapCommand.CommandType) {
		case 1:
			getHybridFilterSQL(doc, root);
			break;
		case 2:
			if (Document.OlapCommand.IsDataExportCommand()) {
				getHybridExportSQL(doc, root);
			} else {
				getHybridDataSQL(doc, root);
			}
			break;
		default:
			getHybridDataSQL(doc, root);
			break;
		}
		// True when the body began with WITH and a top-level SELECT was found, which means root
		// holds the three-node layout.
		return mUseWithSQL;
	}

	/**
	 * Produces SELECT MSH.* FROM ( body ) MSH plus a WHERE clause built from the filter fields,
	 * with no grouping. Example with one filter field K limited to A: ' SELECT MSH.* FROM ( ' +
	 * body + ' ) MSH WHERE MSH."K" IN ( 'A' ) ', with line breaks between the parts.
	 */
	private String getHybridExportSQL(Document doc, Element root) throws FieldNotFoundException {
		StringBuffer sqlBuffer = null;
		KeyValueCollection filterFields = null;
		KeyValueCollection headerFields = null;
		KeyValueCollection dataFields = null;

		// 分割为三部分，为了生成ExtendSQL节点用
		String HEAD_SQL = "";
		String BODY_SQL = "";
		String TAIL_SQL = "";

		try {

			sqlBuffer = new StringBuffer(4000);

			headerFields = new KeyValueCollection();
			dataFields = new KeyValueCollection();

			// 离散变量的过滤条件
			filterFields = new KeyValueCollection();
			// Called for its filterFields output and its side effects: it resets every field's
			// ExecutedGroupByType to 7 and may set FormulaUsingFields and
			// UseDistinctCountFieldInFormula.
			divideFieldsByArea(filterFields, headerFields, dataFields);

			// 当生成明细（离散）数据时，不需要进行分组处理
			headerFields.Clear();
			dataFields.Clear();
			// ****************************************************************************************************

			sqlBuffer.append(" SELECT MSH.* FROM ( ");
			// The head ends with an open parenthesis, and the tail must begin with the matching ')
			// MSH'.
			HEAD_SQL = sqlBuffer.toString(); // keep saved

			// The body is the data source's SQL text when that text is non-empty; otherwise it is
			// a placeholder made of "{@", DataSource.Code and "@}".
			if (Document.DataSource.SqlText != null && Document.DataSource.SqlText.length() > 0) {
				BODY_SQL = Document.DataSource.SqlText;// original sql
			} else {
				// WRAP SQL
				BODY_SQL = new StringBuilder("{@").append(Document.DataSource.Code).append("@}").toString();
			}
			// ****************************************************************************************************

			// 目前只有这个POST过滤规则
			// 1.使用离散过滤条件
			// ****************************************************************************************************
			sqlBuffer.delete(0, sqlBuffer.length());
			// The buffer is reused for the tail, so it is emptied first; the tail opens with the
			// closing parenthesis and the alias.
			sqlBuffer.append("\n ) ").append(TABLE_ALIAS);
			// The first non-empty condition is introduced by WHERE and each later one by AND. A
			// field whose condition comes back empty adds nothing and leaves bFirst unchanged.
			boolean bFirst = true;
			// 计算离散字段条件
			Iterator<KeyValueItem> items = filterFields.getAscendingIterator();
			boolean doLoop = false;
			// hasNext is read once per pass into doLoop, so the body runs one last time with
			// doLoop false and the loop ends at the while test.
			do {
				doLoop = items.hasNext();
				if (doLoop) {
					OlapField fld = (OlapField) items.next();
					String flterSQL = getFilterValue(fld, true);
					if (!Utility.IsNullOrEmpty(flterSQL)) {
						if (bFirst) {
							sqlBuffer.append(new StringBuilder("\n WHERE ").append(flterSQL).toString());
						} else {
							sqlBuffer.append(new StringBuilder("\n AND ").append(flterSQL).toString());
						}
						bFirst = false;
					}
				}
			} while (doLoop);

			TAIL_SQL = sqlBuffer.toString(); // keep saved
			// ****************************************************************************************************

			sqlBuffer = null;

			// Joins the three parts and, when doc and root are given, writes the cache nodes.
			String hybridSQL = getWithGroupbySQL(HEAD_SQL, BODY_SQL, TAIL_SQL, doc, root);
			return hybridSQL;

		} catch (Exception ex) {
			// Any failure, including a non-numeric measure filter value rejected by
			// toNumericLiteral, is logged and reported as a null SQL string.
			LogManager.WriteLog("HybridSQLHelper.getHybridExportSQL(Exception)", ex);
			return null;
		} finally {
			sqlBuffer = null;
			filterFields = null;
			headerFields = null;
			dataFields = null;
		}
	}

	/**
	 * Builds a grouped query that lists the values of the command's target field (CommandParam)
	 * for a filter list. The group columns come from the target, the conditions come from the
	 * other filtered fields, and an optional keyword narrows the target with LIKE.
	 */
	private String getHybridFilterSQL(Document doc, Element root) throws FieldNotFoundException {
		StringBuffer sqlBuffer = null;
		String groupBySQL = "";
		KeyValueCollection filterFields = null;
		KeyValueCollection headerFields = null;
		KeyValueCollection dataFields = null;

		// 分割为三部分，为了生成ExtendSQL节点用
		String HEAD_SQL = "";
		String BODY_SQL = "";
		String TAIL_SQL = "";
		try {

			sqlBuffer = new StringBuffer(4000);

			headerFields = new KeyValueCollection();
			dataFields = new KeyValueCollection();

			// 离散变量的过滤条件
			filterFields = new KeyValueCollection();
			// Run for filterFields and for its side effects on the fields; the grouping it
			// computed is cleared just below and rebuilt from the target field alone.
			divideFieldsByArea(filterFields, headerFields, dataFields);

			// 当生成过滤列表时，去除多余的部分，只保留Group To及过滤对象的离散过滤条件
			headerFields.Clear();
			dataFields.Clear();
			// ****************************************************************************************************

			OlapField targetField = (OlapField) Document.Fields.get(Document.OlapCommand.CommandParam);

			// A missing target throws FieldNotFoundException, but the catch at the end of this
			// method logs it and returns null instead of passing it on.
			if (targetField == null) {
				throw new FieldNotFoundException("field not found " + Document.OlapCommand.CommandParam);
			}

			// ****************************************************************************************************
			switch (targetField.CreateType) {
			// CreateType 0 is a plain column. A formula field (SummaryType 9) contributes the
			// fields its formula uses; any other field contributes itself.
			case 0:
				if (targetField.SummaryType == 9) {
					// FindUsesFields lists the fields the formula refers to. Each one with
					// GroupByType 0 to 7 that is not already in headerFields becomes a group
					// column; other group types are skipped.
					KeyValueCollection calcFields = OlapCalculator.FindUsesFields(Document.Fields, targetField, false);
					if (calcFields != null) {
						OlapField target = null;
						for (int c = 0, maxC = calcFields.Count(); c < maxC; c++) {
							target = (OlapField) (calcFields.get(c));
							if (target != null && !headerFields.ContainsKey(target.Key)) {
								switch (target.GroupByType) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
								case 6:
									headerFields.Add(target); // append to header fields
									break;
								case 7:
									headerFields.Add(target); // append to header fields
									break;
								default:
									break;
								} // SWITCH
							}
						}
					}
				} else { // append target field
					headerFields.Add(targetField);
				}
				break;
			// CreateType 2 groups on the source field named by DimensionGroupInfo.Field, when that
			// key exists in Document.Fields.
			case 2:
				if (targetField.DimensionGroupInfo != null) {
					if (Document.Fields.ContainsKey(targetField.DimensionGroupInfo.Field)) {
						OlapField target = (OlapField) (Document.Fields.get(targetField.DimensionGroupInfo.Field));
						if (target != null) {
							headerFields.Add(target);
						}
					}
				}
				break;
			// CreateType 3 groups on every level field listed in HierarchyGroupInfo.Childrens, not
			// only the current level, so each result row is one combination of level values.
			case 3:
				if (targetField.HierarchyGroupInfo != null) {
					HierarchyGroupChild hChild = null;
					int len = targetField.HierarchyGroupInfo.Childrens.size();
					for (int i = 0; i < len; i++) {
						hChild = targetField.HierarchyGroupInfo.Childrens.get(i);
						if (Document.Fields.ContainsKey(hChild.FieldKey)) {
							OlapField target = (OlapField) (Document.Fields.get(hChild.FieldKey));
							if (target != null) {
								headerFields.Add(target);
							}
						}
					}
				}
				break;
			}
			// ****************************************************************************************************

			sqlBuffer.append(" SELECT ");
			boolean bFirst = true;
			// 计算常规字段
			Iterator<KeyValueItem> items = headerFields.getAscendingIterator();
			boolean doLoop = false;
			do {
				doLoop = items.hasNext();
				if (doLoop) {
					OlapField fld = (OlapField) items.next();

					// Only CreateType 0 fields are columns of the source query, so derived fields
					// are skipped in SELECT, GROUP BY and ORDER BY alike. A continue inside this
					// do-while jumps to the while test, where doLoop is still true, so iteration
					// moves on to the next item.
					if (fld.CreateType != 0) {
						continue;
					}

					// 执行分组方式
					fld.ExecutedGroupByType = 7;
					// 是否加逗号
					if (bFirst) {
						// Each group column is written as MSH.key AS key, and the same aliased
						// reference is collected into groupBySQL, which keeps SELECT and GROUP BY
						// in step.
						sqlBuffer.append(new StringBuilder("\n\t").append(getColumnName(fld.Key, true))
								.append(" AS ").append(getColumnName(fld.Key, false)).toString());
						groupBySQL += new StringBuilder("\n\t").append(getColumnName(fld.Key, true)).toString();
					} else {
						sqlBuffer.append(new StringBuilder("\n\t, ").append(getColumnName(fld.Key, true))
								.append(" AS ").append(getColumnName(fld.Key, false)).toString());
						groupBySQL += new StringBuilder("\n\t,").append(getColumnName(fld.Key, true)).toString();
					}
					bFirst = false;
				}
			} while (doLoop);

			// ****************************************************************************************************
			// 计算聚合字段
			items = dataFields.getAscendingIterator();
			// dataFields was cleared above, so for filter lists this block adds no aggregate
			// columns; its mapping is the same as in getHybridDataSQL.
			doLoop = false;
			do {
				doLoop = items.hasNext();
				if (doLoop) {
					OlapField fld = (OlapField) items.next();

					if (fld.CreateType != 0) {
						continue;
					}

					// 是否加逗号
					if (bFirst) {
						sqlBuffer.append("\n\t ");
					} else {
						sqlBuffer.append("\n\t, ");
					}
					bFirst = false;

					switch (fld.GroupByType) {
					case 1:
						sqlBuffer.append(new StringBuilder("SUM(").append(getColumnName(fld.Key, true))
								.append(") AS ").append(getColumnName(fld.Key, false)).toString());
						// 执行分组方式
						fld.ExecutedGroupByType = 1;
						break;
					case 2:
						sqlBuffer.append(new StringBuilder("COUNT(").append(getColumnName(fld.Key, true))
								.append(") AS ").append(getColumnName(fld.Key, false)).toString());
						// 执行分组方式
						fld.ExecutedGroupByType = 2;
						break;
					case 3:
						sqlBuffer.append(new StringBuilder("MAX(").append(getColumnName(fld.Key, true))
								.append(") AS ").append(getColumnName(fld.Key, false)).toString());
						// 执行分组方式
						fld.ExecutedGroupByType = 3;
						break;
					case 4:
						sqlBuffer.append(new StringBuilder("MIN(").append(getColumnName(fld.Key, true))
								.append(") AS ").append(getColumnName(fld.Key, false)).toString());
						// 执行分组方式
						fld.ExecutedGroupByType = 4;
						break;
					case 5:
						// AVG
						sqlBuffer.append(new StringBuilder("AVG(").append(getColumnName(fld.Key, true))
								.append(") AS ").append(getColumnName(fld.Key, false)).toString());
						// COUNT
						sqlBuffer.append(new StringBuilder(" ,COUNT(").append(getColumnName(fld.Key, true))
								.append(") AS ")
								.append(getColumnName(
										(new StringBuilder(String.valueOf(fld.Key)).append(HYBRID_COLUMN_NAME_OF_COUNT).toString()),
										false))
								.toString());
						// SUM
						sqlBuffer.append(new StringBuilder(" ,SUM(").append(getColumnName(fld.Key, true))
								.append(") AS ").append(getColumnName(
										(new StringBuilder(String.valueOf(fld.Key)).append(HYBRID_COLUMN_NAME_OF_SUM).toString()),
										false))
								.toString());
						// 执行分组方式
						fld.ExecutedGroupByType = 5;
						break;
					case 6:
						sqlBuffer.append(new StringBuilder("COUNT(DISTINCT ")
								.append(getColumnName(fld.Key, true)).append(") AS ")
								.append(getColumnName(fld.Key, false)).toString());
						// 执行分组方式
						fld.ExecutedGroupByType = 6;
						break;
					case 0:
						switch (fld.SummaryType) {
						case 1:
							sqlBuffer.append(new StringBuilder("SUM(").append(getColumnName(fld.Key, true))
									.append(") AS ").append(getColumnName(fld.Key, false)).toString());
							// 执行分组方式
							fld.ExecutedGroupByType = 1;
							break;
						case 5:
							sqlBuffer.append(new StringBuilder("COUNT(").append(getColumnName(fld.Key, true))
									.append(") AS ").append(getColumnName(fld.Key, false)).toString());
							// 执行分组方式
							fld.ExecutedGroupByType = 2;
							break;
						case 4:
							// AVG
							sqlBuffer.append(new StringBuilder("AVG(").append(getColumnName(fld.Key, true))
									.append(") AS ").append(getColumnName(fld.Key, false)).toString());
							// COUNT
							sqlBuffer.append(new StringBuilder(" ,COUNT(").append(getColumnName(fld.Key, true))
									.append(") AS  ")
									.append(getColumnName((new StringBuilder(String.valueOf(fld.Key))
											.append(HYBRID_COLUMN_NAME_OF_COUNT).toString()), false))
									.toString());
							// SUM
							sqlBuffer.append(new StringBuilder(" ,SUM(").append(getColumnName(fld.Key, true))
									.append(") AS ").append(getColumnName(
											(new StringBuilder(String.valueOf(fld.Key)).append(HYBRID_COLUMN_NAME_OF_SUM).toString()),
											false))
									.toString());
							// 执行分组方式
							fld.ExecutedGroupByType = 5;
							break;
						case 2:
							sqlBuffer.append(new StringBuilder("MIN(").append(getColumnName(fld.Key, true))
									.append(") AS ").append(getColumnName(fld.Key, false)).toString());
							// 执行分组方式
							fld.ExecutedGroupByType = 4;
							break;
						case 3:
							sqlBuffer.append(new StringBuilder("MAX(").append(getColumnName(fld.Key, true))
									.append(") AS ").append(getColumnName(fld.Key, false)).toString());
							// 执行分组方式
							fld.ExecutedGroupByType = 3;
							break;
						case 14:
							sqlBuffer.append(new StringBuilder("MIN( ").append(getColumnName(fld.Key, true))
									.append(") AS ").append(getColumnName(fld.Key, false)).toString());
							// 执行分组方式
							fld.ExecutedGroupByType = 4;
							break;
						case 13:
							sqlBuffer.append(new StringBuilder("COUNT(DISTINCT ")
									.append(getColumnName(fld.Key, true)).append(") AS ")
									.append(getColumnName(fld.Key, false)).toString());
							// 执行分组方式
							fld.ExecutedGroupByType = 6;
							break;
						default:
							if (fld.Category == 2) {
								sqlBuffer.append(new StringBuilder("SUM(").append(getColumnName(fld.Key, true))
										.append(") AS ").append(getColumnName(fld.Key, false)).toString());
								// 执行分组方式
								fld.ExecutedGroupByType = 1;
							} else {
								sqlBuffer.append(new StringBuilder("COUNT(").append(getColumnName(fld.Key, true))
										.append(") AS ").append(getColumnName(fld.Key, false)).toString());
								// 执行分组方式
								fld.ExecutedGroupByType = 2;
							}
							break;
						} // switch
						break;
					default:
						sqlBuffer.append(new StringBuilder("SUM(").append(getColumnName(fld.Key, true))
								.append(") AS ").append(getColumnName(fld.Key, false)).toString());
						// 执行分组方式
						fld.ExecutedGroupByType = 1;
						break;
					} // switch
				}
			} while (doLoop);
			// ****************************************************************************************************

			sqlBuffer.append("\n FROM ( ");
			HEAD_SQL = sqlBuffer.toString(); // keep saved

			if (Document.DataSource.SqlText != null && Document.DataSource.SqlText.length() > 0) {
				BODY_SQL = Document.DataSource.SqlText; // original sql
			} else {
				// WRAP SQL
				BODY_SQL = new StringBuilder("{@").append(Document.DataSource.Code).append("@}").toString();
			}
			// ****************************************************************************************************

			// 目前只有两个POST过滤规则
			// 1.使用离散过滤条件
			// 2.选择字段文本内容过滤条件
			// ****************************************************************************************************
			sqlBuffer.delete(0, sqlBuffer.length());
			// The tail starts from an emptied buffer with the closing parenthesis and the alias,
			// the same as in the other builders.
			sqlBuffer.append("\n ) ").append(TABLE_ALIAS);
			bFirst = true;
			// 计算离散字段条件
			items = filterFields.getAscendingIterator();
			doLoop = false;
			do {
				doLoop = items.hasNext();
				if (doLoop) {
					// dataFields is empty at this point, so this check leaves out the group
					// columns and the target field itself from the WHERE clause.
					OlapField fld = (OlapField) items.next();

					// 已经处理过或是目标字段就没有必要再处理过滤条件了
					if (headerFields.ContainsKey(fld.Key) || dataFields.ContainsKey(fld.Key)
							|| targetField.Key.equals(fld.Key)) {
						continue;
					}

					String flterSQL = getFilterValue(fld, true);
					if (!Utility.IsNullOrEmpty(flterSQL)) {
						if (bFirst) {
							sqlBuffer.append(new StringBuilder("\n WHERE ").append(flterSQL).toString());
						} else {
							sqlBuffer.append(new StringBuilder("\n AND ").append(flterSQL).toString());
						}
						bFirst = false;
					}
				}
			} while (doLoop);

			// 计算文本过滤
			if (!Utility.IsNullOrEmpty(Document.OlapCommand.FilterKeyWord)) {
				// Keyword match on the target column with single quotes doubled. With quoting on
				// and a target keyed Name, the keyword O'Neil gives MSH."Name" LIKE '%O''Neil%'.
				String flterSQL = new StringBuilder(getColumnName(targetField.Key, true)).append(" LIKE '%")
						.append(Document.OlapCommand.FilterKeyWord.replace("'", "''")).append("%'").toString();
				// Introduced by WHERE or AND depending on whether any filter condition was written
				// before it.
				if (bFirst) {
					sqlBuffer.append(new StringBuilder("\n WHERE ").append(flterSQL).toString());
				} else {
					sqlBuffer.append(new StringBuilder("\n AND ").append(flterSQL).toString());
				}
			}

			// GROUP BY is always written, using the list gathered while writing SELECT.
			sqlBuffer.append(new StringBuilder("\n  GROUP BY ").append(groupBySQL).toString());

			// UseHybridAutoSort adds ORDER BY on the same CreateType 0 group columns, each
			// ascending, in header iteration order.
			if (Document.OlapCommand.UseHybridAutoSort) {
			// ****************************************************************************************************
			// Order by Field
			bFirst = true;
			items = headerFields.getAscendingIterator();
			doLoop = false;
			do {
				doLoop = items.hasNext();
				if (doLoop) {
					OlapField fld = (OlapField) items.next();

					if (fld.CreateType != 0) {
						continue;
					}

					if (bFirst) {
						sqlBuffer.append(new StringBuilder("\n  ORDER BY ").append(getColumnName(fld.Key, true))
								.append(" ASC  ").toString());
					} else {
						sqlBuffer.append(
								new StringBuilder("\n\t,").append(getColumnName(fld.Key, true)).append(" ASC ").toString());
					}
					bFirst = false;
				}
			} while (doLoop);
			// ****************************************************************************************************
			}
			
			TAIL_SQL = sqlBuffer.toString(); // keep saved

			sqlBuffer = null;
			sqlBuffer = null;
			filterFields = null;
			headerFields = null;
			dataFields = null;

			String hybridSQL = getWithGroupbySQL(HEAD_SQL, BODY_SQL, TAIL_SQL, doc, root);
			return hybridSQL;
		} catch (Exception ex) {
			LogManager.WriteLog("HybridSQLHelper.getHybridFilterSQL(Exception)", ex);
			return null;
		}
	}

	/**
	 * Builds the main grouped query. Header fields become SELECT and GROUP BY columns; data fields
	 * become aggregates chosen by GroupByType, or by SummaryType when GroupByType is 0; filter
	 * fields become a WHERE clause. Example with header Region, data Amt with GroupByType 1, and
	 * quoting on: SELECT MSH."Region" AS "Region", SUM(MSH."Amt") AS "Amt" FROM ( body ) MSH GROUP
	 * BY MSH."Region".
	 */
	private String getHybridDataSQL(Document doc, Element root) {
		StringBuffer sqlBuffer = null;

		// 分割为三部分，为了生成ExtendSQL节点用
		String HEAD_SQL = "";
		String BODY_SQL = "";
		String TAIL_SQL = "";

		KeyValueCollection filterFields = null;
		KeyValueCollection headerFields = null;
		KeyValueCollection dataFields = null;
		try {

			sqlBuffer = new StringBuffer(4000);

			headerFields = new KeyValueCollection();
			dataFields = new KeyValueCollection();

			// 离散变量的过滤条件
			filterFields = new KeyValueCollection();
			// Fills the three collections. A failure inside is only logged, so this method goes on
			// with whatever was collected.
			divideFieldsByArea(filterFields, headerFields, dataFields);

			// ****************************************************************************************************
			sqlBuffer.append(" SELECT ");
			boolean bFirst = true;
			// 计算常规字段
			Iterator<KeyValueItem> items = headerFields.getAscendingIterator();
			boolean doLoop = false;
			do {
				doLoop = items.hasNext();
				if (doLoop) {
					OlapField fld = (OlapField) items.next();

					// Derived fields (CreateType other than 0) have no column in the source query
					// and are left out.
					if (fld.CreateType != 0) {
						continue;
					}

					// 执行分组方式
					fld.ExecutedGroupByType = 7;

					// 是否加逗号
					if (bFirst) {
						// Each group column is selected under its own key as alias, so later
						// readers find it by field key.
						sqlBuffer.append(new StringBuilder("\n\t").append(getColumnName(fld.Key, true))
								.append(" AS ").append(getColumnName(fld.Key, false)).toString());
					} else {
						sqlBuffer.append(new StringBuilder("\n\t, ").append(getColumnName(fld.Key, true))
								.append(" AS ").append(getColumnName(fld.Key, false)).toString());
						
					}
					bFirst = false;
				}
			} while (doLoop);

			// ****************************************************************************************************
			// 计算聚合字段
			items = dataFields.getAscendingIterator();
			doLoop = false;
			do {
				doLoop = items.hasNext();
				if (doLoop) {
					OlapField fld = (OlapField) items.next();

					if (fld.CreateType != 0) {
						continue;
					}

					// 是否加逗号
					if (bFirst) {
						// bFirst carries over from the header loop, so the first aggregate gets a
						// leading comma only if a header column was written.
						sqlBuffer.append("\n\t ");
					} else {
						sqlBuffer.append("\n\t, ");
					}
					bFirst = false;

					// The aggregate is chosen by GroupByType, and type 0 defers to SummaryType.
					// Any GroupByType outside 0 to 6 falls back to SUM. The code written back to
					// ExecutedGroupByType follows the emitted function, not the input code.
					switch (fld.GroupByType) {
					case 1:
						sqlBuffer.append(new StringBuilder("SUM(").append(getColumnName(fld.Key, true))
								.append(") AS ").append(getColumnName(fld.Key, false)).toString());
						// 执行分组方式
						fld.ExecutedGroupByType = 1;
						break;
					case 2:
						sqlBuffer.append(new StringBuilder("COUNT(").append(getColumnName(fld.Key, true))
								.append(") AS ").append(getColumnName(fld.Key, false)).toString());
						// 执行分组方式
						fld.ExecutedGroupByType = 2;
						break;
					case 3:
						sqlBuffer.append(new StringBuilder("MAX(").append(getColumnName(fld.Key, true))
								.append(") AS ").append(getColumnName(fld.Key, false)).toString());
						// 执行分组方式
						fld.ExecutedGroupByType = 3;
						break;
					case 4:
						sqlBuffer.append(new StringBuilder("MIN(").append(getColumnName(fld.Key, true))
								.append(") AS ").append(getColumnName(fld.Key, false)).toString());
						// 执行分组方式
						fld.ExecutedGroupByType = 4;
						break;
					// An average writes three columns: AVG under the field's own alias, plus COUNT
					// and SUM under the _OF_COUNT and _OF_SUM aliases. For example, key Price
					// gives "Price", "Price_OF_COUNT" and "Price_OF_SUM".
					case 5:
						// AVG
						sqlBuffer.append(new StringBuilder("AVG(").append(getColumnName(fld.Key, true))
								.append(") AS ").append(getColumnName(fld.Key, false)).toString());
						// COUNT
						sqlBuffer.append(new StringBuilder(" ,COUNT(").append(getColumnName(fld.Key, true))
								.append(") AS ")
								.append(getColumnName(
										(new StringBuilder(String.valueOf(fld.Key)).append(HYBRID_COLUMN_NAME_OF_COUNT).toString()),
										false))
								.toString());
						// SUM
						sqlBuffer.append(new StringBuilder(" ,SUM(").append(getColumnName(fld.Key, true))
								.append(") AS ").append(getColumnName(
										(new StringBuilder(String.valueOf(fld.Key)).append(HYBRID_COLUMN_NAME_OF_SUM).toString()),
										false))
								.toString());
						// 执行分组方式
						fld.ExecutedGroupByType = 5;
						break;
					case 6:
						sqlBuffer.append(new StringBuilder("COUNT(DISTINCT ")
								.append(getColumnName(fld.Key, true)).append(") AS ")
								.append(getColumnName(fld.Key, false)).toString());
						// 执行分组方式
						fld.ExecutedGroupByType = 6;
						break;
					// These are SummaryType codes, translated to ExecutedGroupByType codes: 1
					// records 1 (SUM), 5 records 2 (COUNT), 4 records 5 (AVG with companions), 2
					// and 14 record 4 (MIN), 3 records 3 (MAX), and 13 records 6 (COUNT DISTINCT).
					case 0:
						switch (fld.SummaryType) {
						case 1:
							sqlBuffer.append(new StringBuilder("SUM(").append(getColumnName(fld.Key, true))
									.append(") AS ").append(getColumnName(fld.Key, false)).toString());
							// 执行分组方式
							fld.ExecutedGroupByType = 1;
							break;
						case 5:
							sqlBuffer.append(new StringBuilder("COUNT(").append(getColumnName(fld.Key, true))
									.append(") AS ").append(getColumnName(fld.Key, false)).toString());
							// 执行分组方式
							fld.ExecutedGroupByType = 2;
							break;
						case 4:
							// AVG
							sqlBuffer.append(new StringBuilder("AVG(").append(getColumnName(fld.Key, true))
									.append(") AS ").append(getColumnName(fld.Key, false)).toString());
							// COUNT
							sqlBuffer.append(new StringBuilder(" ,COUNT(").append(getColumnName(fld.Key, true))
									.append(") AS ")
									.append(getColumnName((new StringBuilder(String.valueOf(fld.Key))
											.append(HYBRID_COLUMN_NAME_OF_COUNT).toString()), false))
									.toString());
							// SUM
							sqlBuffer.append(new StringBuilder(" ,SUM(").append(getColumnName(fld.Key, true))
									.append(") AS ").append(getColumnName(
											(new StringBuilder(String.valueOf(fld.Key)).append(HYBRID_COLUMN_NAME_OF_SUM).toString()),
											false))
									.toString());
							// 执行分组方式
							fld.ExecutedGroupByType = 5;
							break;
						case 2:
							sqlBuffer.append(new StringBuilder("MIN(").append(getColumnName(fld.Key, true))
									.append(") AS ").append(getColumnName(fld.Key, false)).toString());
							// 执行分组方式
							fld.ExecutedGroupByType = 4;
							break;
						case 3:
							sqlBuffer.append(new StringBuilder("MAX(").append(getColumnName(fld.Key, true))
									.append(") AS ").append(getColumnName(fld.Key, false)).toString());
							// 执行分组方式
							fld.ExecutedGroupByType = 3;
							break;
						case 14:
							sqlBuffer.append(new StringBuilder("MIN( ").append(getColumnName(fld.Key, true))
									.append(") AS ").append(getColumnName(fld.Key, false)).toString());
							// 执行分组方式
							fld.ExecutedGroupByType = 4;
							break;
						case 13:
							sqlBuffer.append(new StringBuilder("COUNT(DISTINCT ")
									.append(getColumnName(fld.Key, true)).append(") AS ")
									.append(getColumnName(fld.Key, false)).toString());
							// 执行分组方式
							fld.ExecutedGroupByType = 6;
							break;
						// Any other SummaryType is summed for a Category 2 field and counted
						// otherwise; COUNT accepts any column type, so every field still gets an
						// aggregate.
						default:
							if (fld.Category == 2) {
								sqlBuffer.append(new StringBuilder("SUM(").append(getColumnName(fld.Key, true))
										.append(") AS ").append(getColumnName(fld.Key, false)).toString());
								// 执行分组方式
								fld.ExecutedGroupByType = 1;
							} else {
								sqlBuffer.append(new StringBuilder("COUNT(").append(getColumnName(fld.Key, true))
										.append(") AS ").append(getColumnName(fld.Key, false)).toString());
								// 执行分组方式
								fld.ExecutedGroupByType = 2;
							}
							break;
						}
						break;
					default:
						sqlBuffer.append(new StringBuilder("SUM(").append(getColumnName(fld.Key, true))
								.append(") AS ").append(getColumnName(fld.Key, false)).toString());
						// 执行分组方式
						fld.ExecutedGroupByType = 1;
						break;
					}
				}
			} while (doLoop);
			// ****************************************************************************************************

			sqlBuffer.append("\n FROM ( ");
			HEAD_SQL = sqlBuffer.toString(); // keep saved

			if (Document.DataSource.SqlText != null && Document.DataSource.SqlText.length() > 0) {
				BODY_SQL = Document.DataSource.SqlText;// original sql
			} else {
				// WRAP SQL
				BODY_SQL = new StringBuilder("{@").append(Document.DataSource.Code).append("@}").toString();
			}
			// ****************************************************************************************************

			// 目前只有这个POST过滤规则
			// 1.使用离散过滤条件
			// ****************************************************************************************************
			sqlBuffer.delete(0, sqlBuffer.length());
			sqlBuffer.append("\n ) ").append(TABLE_ALIAS);
			bFirst = true;
			// 计算离散字段条件
			items = filterFields.getAscendingIterator();
			doLoop = false;
			do {
				doLoop = items.hasNext();
				if (doLoop) {
					OlapField fld = (OlapField) items.next();
					// Unlike the filter-list query, every filter field is applied here, including
					// fields that are also group columns.
					String flterSQL = getFilterValue(fld, true);
					if (!Utility.IsNullOrEmpty(flterSQL)) {
						if (bFirst) {
							sqlBuffer.append(new StringBuilder("\n WHERE ").append(flterSQL).toString());
						} else {
							sqlBuffer.append(new StringBuilder("\n AND ").append(flterSQL).toString());
						}
						bFirst = false;
					}
				}
			} while (doLoop);

			// 分组
			// ****************************************************************************************************
			bFirst = true;
			// GROUP BY repeats the header columns in the same order and with the same CreateType 0
			// test as SELECT, so every non-aggregated column is grouped. If no header column
			// qualifies, no GROUP BY is written and the aggregates run over the whole filtered
			// set.
			items = headerFields.getAscendingIterator();
			doLoop = false;
			do {
				doLoop = items.hasNext();
				if (doLoop) {
					OlapField fld = (OlapField) items.next();

					if (fld.CreateType != 0) {
						continue;
					}

					if (bFirst) {
						sqlBuffer.append(
								new StringBuilder("\n  GROUP BY ").append(getColumnName(fld.Key, true)).toString());
					} else {
						sqlBuffer
								.append(new StringBuilder("\n\t,").append(getColumnName(fld.Key, true)).toString());
					}
					bFirst = false;
				}
			} while (doLoop);

			// Optional ascending ORDER BY over the same group columns, written after GROUP BY so
			// it stays last in the tail.
			if (Document.OlapCommand.UseHybridAutoSort) {
				// ****************************************************************************************************
				// Order by Field
				bFirst = true;
				items = headerFields.getAscendingIterator();
				doLoop = false;
				do {
					doLoop = items.hasNext();
					if (doLoop) {
						OlapField fld = (OlapField) items.next();

						if (fld.CreateType != 0) {
							continue;
						}

						if (bFirst) {
							sqlBuffer.append(new StringBuilder("\n  ORDER BY ").append(getColumnName(fld.Key, true))
									.append(" ASC  ").toString());
						} else {
							sqlBuffer.append(new StringBuilder("\n\t,").append(getColumnName(fld.Key, true))
									.append(" ASC ").toString());
						}
						bFirst = false;
					}
				} while (doLoop);
			}
			// ****************************************************************************************************

			TAIL_SQL = sqlBuffer.toString(); // keep saved

			sqlBuffer = null;

			String hybridSQL = getWithGroupbySQL(HEAD_SQL, BODY_SQL, TAIL_SQL, doc, root);
			return hybridSQL;
		} catch (Exception ex) {
			LogManager.WriteLog("HybridSQLHelper.getHybridDataSQL(Exception)", ex);
			return null;
		} finally {
			sqlBuffer = null;
			filterFields = null;
			headerFields = null;
			dataFields = null;
		}

	}

	/**
	 * 根据字段和字段状态系数，得到所在区域（SummaryType=Origin || Measure） 分类如下：1>FilterField
	 * 2>HeaderField 3>DataField
	 * 
	 * @param filterFields
	 * @param headerFields
	 * @param dataFields
	 */
	private void divideFieldsByArea(KeyValueCollection filterFields, KeyValueCollection headerFields,
			KeyValueCollection dataFields) {
		// Fills the three caller-owned collections in several passes over Document.Fields. Later
		// passes move fields between the collections, so the order of the passes matters. Any
		// exception is logged and leaves the collections partly filled.
		try {
			OlapField target = null;
			KeyValueCollection calcFields = null;
			// 第一步:找出所有字段自己设置中过滤条件带有的字段
			Iterator<KeyValueItem> items = Document.Fields.getIterator();

			boolean doLoop = false;
			do {
				doLoop = items.hasNext();
				if (doLoop) {
					OlapField fld = (OlapField) items.next();

					// Every field is reset to 7 before the builders overwrite it for the
					// aggregates they write, so values from an earlier build do not carry over.
					fld.ExecutedGroupByType = 7;

					// CreateType 1 fields take no part in filtering or grouping.
					if (fld.CreateType == 1) {
						continue;
					} else if (fld.CreateType == 3) {
						// A hierarchy field (CreateType 3) becomes a filter candidate whenever it
						// has HierarchyGroupInfo; getFilterValue turns its level selections into
						// conditions.
						if (fld.HierarchyGroupInfo != null) {
							filterFields.Add(fld);
						}
					} else {
						// Formula fields and CreateType 2 fields never carry a filter condition of
						// their own.
						if (fld.SummaryType != 9
								&& fld.CreateType != 2) {

							if (fld.FilterInfo != null && fld.FilterInfo.getHasValue()) {
								// For command type 1, every filtered field except the command's
								// target is used; for other commands only fields in Area 3 or 0
								// are used.
								if (Document.OlapCommand.CommandType == 1) {
									// 过滤对象本身不加入过滤条件
									if (!Utility.StringEquals(fld.Key, Document.OlapCommand.CommandParam)) {
										filterFields.Add(fld);
									}
								} else if (fld.Area == 3 ||
										fld.Area == 0) {
									filterFields.Add(fld);
								}
							}
						}
					}

					// GroupByType 8 makes a non-formula field a group column whatever its Area,
					// and skips the area classification below.
					if (fld.GroupByType == 8
							&& fld.SummaryType != 9) {
						headerFields.Add(fld);
						continue;
					}

					// 根据区域分类
					switch (fld.Area) {
					// Area 1 and 2 fields set up grouping and Area 4 fields are aggregated; fields
					// in other areas add nothing beyond the filter step above.
					case 1:
					case 2:

						// A CreateType 2 field is grouped through its source field, and a
						// CreateType 3 field through the field of its current hierarchy level.
						if (fld.CreateType == 2) {
							if (fld.DimensionGroupInfo != null
									&& Document.Fields.ContainsKey(fld.DimensionGroupInfo.Field)) {
								target = (OlapField) (Document.Fields.get(fld.DimensionGroupInfo.Field));
								if (target != null) {
									headerFields.Add(target);
								}
							}
						} else if (fld.CreateType == 3) {
							if (fld.HierarchyGroupInfo != null) {
								HierarchyGroupChild hChild = fld.HierarchyGroupInfo.getCurrent();
								if (hChild != null && Document.Fields.ContainsKey(hChild.FieldKey)) {
									target = (OlapField) (Document.Fields.get(hChild.FieldKey));
									if (target != null) {
										headerFields.Add(target);
									}
								}
							}
						} else {

							// 公式字段本身不作为分组字段
							if (fld.SummaryType != 9) {
								headerFields.Add(fld); // row, column
							}

							// Fields referred to by this row or column field's formula are sorted
							// by GroupByType. Type 0 goes to data when the field is in Area 4 and
							// to header otherwise; 1 to 5 go to data; 6 goes to header and flags
							// UseDistinctCountFieldInFormula on fld; 7 goes to header. Formula
							// references are skipped.
							calcFields = OlapCalculator.FindUsesFields(Document.Fields, fld, false);
							if (calcFields != null) {
								for (int c = 0, maxC = calcFields.Count(); c < maxC; c++) {
									target = (OlapField) (calcFields.get(c));

									if (target.SummaryType == 9) {
										continue; // 如果是公式，不可以作为Summary的计算对象
									}

									if (target != null) {
										switch (target.GroupByType) {
										case 0:
											if (target.Area == 4) {
												dataFields.Add(target);
											} else {
												headerFields.Add(target);
											}
											break;
										case 1:
										case 2:
										case 3:
										case 4:
										case 5:
											dataFields.Add(target);
											break;
										case 6:
											fld.UseDistinctCountFieldInFormula = true;
											headerFields.Add(target);
											break;
										case 7:
											headerFields.Add(target);
											break;
										} // switch
									}
								}
							}
						}

						// ***************************************************************************************
						if (fld.ToolTipField != null && Document.Fields.ContainsKey(fld.ToolTipField)) {
							target = (OlapField) (Document.Fields.get(fld.ToolTipField));
							if (target != null) {
								if (target.SummaryType != 9) {
									headerFields.Add(target);
								}
							}
						}
						// ********************************************************************************
						if (fld.SortBaseFieldKey != null && Document.Fields.ContainsKey(fld.SortBaseFieldKey)) {
							target = (OlapField) (Document.Fields.get(fld.SortBaseFieldKey));
							if (target != null) {
								if (target.SummaryType != 9) {
									headerFields.Add(target);
								}
							}
						}
						// ***************************************************************************************

						break;
					case 4:

						// A field already chosen as a group column is not aggregated; this
						// continue also skips the SummaryVariation step below.
						if (headerFields.ContainsKey(fld.Key)) {
							continue;
						}

						// 分析处理其他的聚合对象
						switch (fld.SummaryType) {
						case 9:
							// The formula's referenced fields are stored on the field as
							// FormulaUsingFields. Each non-formula reference not already grouped
							// is aggregated (GroupByType 0 to 6) or grouped (7); type 6 also sets
							// UseDistinctCountFieldInFormula. Other types are ignored.
							calcFields = OlapCalculator.FindUsesFields(Document.Fields, fld, false);
							fld.FormulaUsingFields = calcFields;
							if (calcFields != null) {
								for (int c = 0, maxC = calcFields.Count(); c < maxC; c++) {
									target = (OlapField) (calcFields.get(c));
									if (target != null) {
										if (target.SummaryType != 9 && !headerFields.ContainsKey(target.Key)) {
											switch (target.GroupByType) {
											case 0:
											case 1:
											case 2:
											case 3:
											case 4:
											case 5:
												dataFields.Add(target);
												break;
											case 6:
												fld.UseDistinctCountFieldInFormula = true;
												dataFields.Add(target);
												break;
											case 7:
												headerFields.Add(target);
												break;
											default:
												// do nothing
												break;
											}
										}
									}
								}
							}
							break;
						default:
							dataFields.Add(fld); // data
							break;
						}

						// ********************************************************************************
						// 设置百分比 or 等级需要使用的字段
						// ********************************************************************************
						switch (fld.SummaryVariation) {
						// These SummaryVariation codes need the field named by SummaryBaseFieldKey
						// as a group column, unless it is a formula; other codes add nothing.
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 15:
						case 16:
						case 17:
						case 18:
							if (fld.SummaryBaseFieldKey != null
									&& Document.Fields.ContainsKey(fld.SummaryBaseFieldKey)) {
								target = (OlapField) (Document.Fields.get(fld.SummaryBaseFieldKey));
								if (target != null) {
									if (target.SummaryType != 9) {
										headerFields.Add(target);
									}
								}
							}
							break;
						} // SWITCH
							// ********************************************************************************
						break;
					} // SWITCH
				}
			} while (doLoop);
			// 设置条件格式字段
			if (!Utility.IsNullOrEmpty(Document.ConditionFormula)) {
				// Fields used by the document-level ConditionFormula are added unless already
				// sorted. GroupByType 0 goes to data for Category 2 and to header otherwise; 1 to
				// 6 go to data; 7 goes to header.
				calcFields = OlapCalculator.FindUsesFields(Document.Fields, Document.ConditionFormula);
				if (calcFields != null && calcFields.Count() > 0) {
					for (int c = 0, maxC = calcFields.Count(); c < maxC; c++) {
						target = (OlapField) (calcFields.get(c));
						if (target != null
								&& (headerFields.ContainsKey(target.Key) || dataFields.ContainsKey(target.Key))) {
							continue;
						}
						if (target != null) {
							switch (target.GroupByType) {
							case 0:
								if (target.Category == 2) {
									dataFields.Add(target); // 量化字段作为原始字段支持聚合运算
								} else {
									headerFields.Add(target);
								}
								break;
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
								dataFields.Add(target);
								break;
							case 7:
								headerFields.Add(target);
								break;
							default:
								// do nothing
								break;
							} // SWITCH
						}
					}
				}
			}
			// 分组字段中符合条件的字段同时加入过滤字段
			items = headerFields.getIterator();
			doLoop = false;
			do {
				doLoop = items.hasNext();
				if (doLoop) {
					OlapField fld = (OlapField) items.next();
					if (fld.Category == 3) {
						if (fld.SummaryType != 9) {
							filterFields.Add(fld);
						}
					}
				}
			} while (doLoop);
			// 处理交集部分,留headerFiled去datafield
			items = Document.Fields.getIterator();
			// Area 1 and 2 fields that ended up in dataFields, for example through another field's
			// formula, are moved to headerFields, so a row or column field is never aggregated.
			doLoop = false;
			do {
				doLoop = items.hasNext();
				if (doLoop) {
					OlapField fld = (OlapField) items.next();
					switch (fld.Area) {
					case 1:
					case 2:
						if (dataFields.ContainsKey(fld.Key)) {
							dataFields.RemoveKey(fld.Key);
							headerFields.Add(fld);
						}
						break;
					}
				}
			} while (doLoop);
			// 保证headerFields与dataFields之间的唯一性
			for (int i = dataFields.Count() - 1; i >= 0; i--) {
				OlapField fld = (OlapField) (dataFields.get(i));
				if (headerFields.ContainsKey(fld.Key)) {
					dataFields.RemoveAt(i);
				}
			}
			OlapField fld = null;
			calcFields = null;
			target = null;
		} catch (Exception ex) {
			// Errors are only logged; the caller still builds SQL from whatever the collections
			// hold.
			LogManager.WriteLog("HybridSQLHelper.divideFieldsByArea(Exception)", ex);
		}
	}

	/**
	 * 生成字段的过滤条件
	 * 
	 * @param fld
	 * @param useBatchedArea
	 * @return
	 */
	private String getFilterValue(OlapField fld, boolean useBatchedArea) {
		// Returns the WHERE fragment for one field, or an empty string when there is nothing to
		// filter; callers skip empty results. Single quotes inside literal values are doubled.
		StringBuffer flterSQL = new StringBuffer();
		String tmp = "";
		boolean bFirst = true;

		// 包含公式
		if (fld.SummaryType == 9) {
			// Formula fields are never filtered in SQL.
			return "";
		}

		// ----------------------------------------------------------------
		// 层次维度字段
		// ----------------------------------------------------------------
		if (fld.CreateType == 3) {
			// For a hierarchy field two parts are built. The first is equality tests for levels
			// above the current one that have a selected key. The second is an OR of the
			// level-value tuples in HierarchyGroupInfo.Filter. The two parts are joined with AND.
			if (fld.HierarchyGroupInfo != null) {

				// ----------------------------------------------------------------
				// 分期层次字段：
				// 如果上级下级下面有已经选择过的过滤条件，
				// 要将是其相匹配的
				// 这些过滤条件中，不包含当前的下标项目对应的对象
				// ----------------------------------------------------------------
				if (fld.HierarchyGroupInfo.Childrens != null) {
					OlapField hCurrentField = null; // 当前下标项目对应的字段对象

					// 获得当前下标项目对应的字段对象
					tmp = fld.HierarchyGroupInfo.getCurrent().FieldKey;
					if (Document.Fields.ContainsKey(tmp)) {
						hCurrentField = (OlapField) Document.Fields.get(tmp);
					}
					bFirst = true;
					int len = fld.HierarchyGroupInfo.Childrens.size();
					// Children are visited in level order and the loop stops at the current level,
					// so only the levels above it add tests. Example: with levels L1, L2 and L3,
					// L3 current and L1 selected as A, the result is MSH."L1" = 'A'.
					for (int i = 0; i < len; i++) {

						HierarchyGroupChild child = fld.HierarchyGroupInfo.Childrens.get(i);

						if (Utility.StringEquals(child.FieldKey, hCurrentField.Key)) {
							break; // 如果处理到下标对象就退出
						}

						// Only levels with a selected key add a test; the tests are joined by AND.
						if (child.getHasSelectKey()) {
							if (!bFirst) {
								flterSQL.append(" AND ");
							}
							bFirst = false;
							flterSQL.append(" ").append(getColumnName(child.FieldKey, true)).append(" = '").append(child.SelectKey.replace("'", "''")).append("' ");
						}
					}
				}
				// ----------------------------------------------------------------

				// ----------------------------------------------------------------
				// 分期层次字段：
				// 所有的Filter项目中，与上级下级中已经选择过的匹配信息
				// 需要包含进来的过滤条件
				// ----------------------------------------------------------------
				StringBuffer hierachySQL = new StringBuffer();
				// Each Filter entry holds values by level position, and positions beyond the
				// number of levels are ignored. Example: entries [A, X] and [B] over levels L1 and
				// L2 give ( (MSH."L1" = 'A' AND MSH."L2" = 'X') OR (MSH."L1" = 'B') ), with extra
				// spacing.
				if (fld.HierarchyGroupInfo.getHasFilter()) {
					Vector<String> item = null;
					int len = fld.HierarchyGroupInfo.Filter.size();
					for (int x = 0; x < len; x++) {
						item = fld.HierarchyGroupInfo.Filter.get(x);
						bFirst = true;
						tmp = "";
						for (int i = 0, size = item.size(); i < size; i++) {
							if (fld.HierarchyGroupInfo.Childrens.size() - 1 < i) {
								continue;
							}

							if (!bFirst) {
								tmp += " AND ";
							}
							bFirst = false;
							tmp += " " + getColumnName(fld.HierarchyGroupInfo.Childrens.get(i).FieldKey, true)
									+ " = '" + item.get(i).replace("'", "''") + "' ";
						}
						if (!Utility.IsNullOrEmpty(tmp)) {
							if (x > 0) {
								hierachySQL.append(" OR ");
							}
							hierachySQL.append(" \n\t\t(").append(tmp).append(")");
						}
					}
				}
				// ----------------------------------------------------------------

				if (hierachySQL.length() > 0) {
					if (flterSQL.length() > 0) {
						flterSQL.append("\n\t AND ");
					}
					flterSQL.append(" (").append(hierachySQL.toString()).append(") ");
				}

			}

			// 返回分期字段过滤条件
			return flterSQL.toString();
		}
		// ----------------------------------------------------------------

		if (fld.Category == 2) {
			// 如果有过滤条件，需要转换
			if (fld.FilterInfo != null && fld.FilterInfo.getHasMeasureFilter()) {
				// Measure fields (Category 2) filter by number. Operator 0 uses condition A alone,
				// 1 joins A and B with OR, 2 joins them with AND, and any other value gives no
				// condition. Example: A as type 2 with value 100 and B as type 3 with value 500,
				// under operator 2, give ( MSH."Amt" >= 100 AND MSH."Amt" < 500 ).
				switch (fld.FilterInfo.MeasureAndOrOperator) {
				case 0:
					tmp = getMeasureFilterOperator(fld.FilterInfo.MeasureFilterTypeA);
					flterSQL.append(" ").append(getColumnName(fld.Key, true)).append(" ").append(tmp).append(" ")
							.append(toNumericLiteral(fld.FilterInfo.MeasureFilterValueA)).append(" ");
					break;
				case 1:
					tmp = getMeasureFilterOperator(fld.FilterInfo.MeasureFilterTypeA);
					String tmpA = new StringBuilder(" ").append(getColumnName(fld.Key, true)).append(" ")
							.append(tmp).append(" ").append(toNumericLiteral(fld.FilterInfo.MeasureFilterValueA)).append(" ")
							.toString();

					tmp = getMeasureFilterOperator(fld.FilterInfo.MeasureFilterTypeB);
					String tmpB = new StringBuilder(" ").append(getColumnName(fld.Key, true)).append(" ")
							.append(tmp).append(" ").append(toNumericLiteral(fld.FilterInfo.MeasureFilterValueB)).append(" ")
							.toString();
					flterSQL.append(" ( ").append(tmpA).append(" OR ").append(tmpB).append(" ) ");
					break;
				case 2:
					tmp = getMeasureFilterOperator(fld.FilterInfo.MeasureFilterTypeA);
					tmpA = new StringBuilder(" ").append(getColumnName(fld.Key, true)).append(" ").append(tmp)
							.append(" ").append(toNumericLiteral(fld.FilterInfo.MeasureFilterValueA)).append(" ").toString();

					tmp = getMeasureFilterOperator(fld.FilterInfo.MeasureFilterTypeB);
					tmpB = new StringBuilder(" ").append(getColumnName(fld.Key, true)).append(" ").append(tmp)
							.append(" ").append(toNumericLiteral(fld.FilterInfo.MeasureFilterValueB)).append(" ").toString();
					flterSQL.append(" ( ").append(tmpA).append(" AND ").append(tmpB).append(" ) ");
					break;
				}

			}

		} else {
			if (fld.FilterInfo != null && fld.FilterInfo.getHasValue()) {

				boolean isFilterTarget = false;

				// With useBatchedArea true, every filtered field gets a condition, and every call
				// in this class passes true. With false, only fields in Area 3 or 0, Category 3
				// fields, or Area 4 fields with SummaryType 5 qualify.
				if (!useBatchedArea) {
					// 作为过滤对象查询其离散值列表
					if (fld.Area == 3 ||
							fld.Area == 0 ||
							fld.Category == 3) {
						isFilterTarget = true;
					} else if (fld.Area == 4 && fld.SummaryType == 5) {
						isFilterTarget = true;
					}
				} else {
					isFilterTarget = true;
				}

				// 加入过滤条件
				if (isFilterTarget) {

					boolean hasNullItem = false;
					bFirst = true;
					StringBuffer buffValues = new StringBuffer();
					switch (fld.FilterInfo.FilterType) {
					// Equality turns the values into an IN list, and an empty value also adds OR
					// IS NULL. Example: values A and an empty string give ( MSH."K" IN ( 'A' , ''
					// ) OR MSH."K" IS NULL ).
					case 0:// 相等
						for (String item : fld.FilterInfo.getValues()) {

							if (!hasNullItem) {
								if (Utility.IsNullOrEmpty(item)) {
									hasNullItem = true;
								}
							}

							if (!bFirst) {
								buffValues.append(",");
							} else {
								bFirst = false;
							}

							// The Java literal "'\'" is two single quotes, so O'Neil is written as
							// 'O''Neil'.
							buffValues.append(new StringBuilder(" '").append(item.replace("'", "'\'")).append("' ")
									.toString());
						}

						if (hasNullItem) {
							flterSQL.append(new StringBuilder(" ( ").append(getColumnName(fld.Key, true))
									.append(" IN (").append(buffValues.toString()).append(") OR ")
									.append(getColumnName(fld.Key, true)).append(" IS NULL )  ").toString());
						} else {
							flterSQL.append(new StringBuilder(" ").append(getColumnName(fld.Key, true))
									.append(" IN (").append(buffValues.toString()).append(") ").toString());
						}
						break;
					// Inequality turns the values into a NOT IN list; the first empty value is
					// written as '' and adds AND IS NOT NULL. Example: values B and an empty
					// string give ( MSH."K" NOT IN ( 'B' , '' ) AND MSH."K" IS NOT NULL ).
					case 1:// 不相等
						for (String item : fld.FilterInfo.getValues()) {
							if (!bFirst) {
								buffValues.append(",");
							} else {
								bFirst = false;
							}

							if (!hasNullItem) {
								if (Utility.IsNullOrEmpty(item)) {
									hasNullItem = true;
									buffValues.append(new StringBuilder(" '' ").toString());
									continue;
								}
							}

							buffValues.append(new StringBuilder(" '").append(item.replace("'", "'\'")).append("' ")
									.toString());
						}
						// With an empty value list nothing is appended and this field adds no
						// condition.
						if (buffValues.length() > 0) {
							if (hasNullItem) {
								flterSQL.append(new StringBuilder(" ( ").append(getColumnName(fld.Key, true))
										.append(" NOT IN (").append(buffValues.toString()).append(") AND ")
										.append(getColumnName(fld.Key, true)).append(" IS NOT NULL )  ").toString());
							} else {
								flterSQL.append(new StringBuilder(" ").append(getColumnName(fld.Key, true))
										.append(" NOT IN (").append(buffValues.toString()).append(") ").toString());
							}
						} else {
							if (hasNullItem) {
								flterSQL.append(new StringBuilder(" ").append(getColumnName(fld.Key, true))
										.append(" IS NOT NULL ").toString());
							}
						}
						break;
					// A range needs at least two values and uses the first two as inclusive
					// BETWEEN bounds, with single quotes in text bounds doubled; for example, a
					// and m give MSH."K" BETWEEN 'a' AND 'm'. Other FilterType values add nothing.
					case 4:
						if (fld.FilterInfo.getValuesCount() >= 2) {
							String valFrom = fld.FilterInfo.getValues().get(0);
							String valTo = fld.FilterInfo.getValues().get(1);
							if (fld.Category == 2) {
								flterSQL.append(new StringBuilder(" ").append(getColumnName(fld.Key, true))
										.append(" BETWEEN ").append(toNumericLiteral(valFrom)).append(" AND ").append(toNumericLiteral(valTo))
										.append(" ").toString());
							} else {
								flterSQL.append(new StringBuilder(" ").append(getColumnName(fld.Key, true))
										.append(" BETWEEN '").append(valFrom.replace("'", "'\'")).append("' AND '")
										.append(valTo.replace("'", "'\'")).append("' ").toString());
							}
						}
						break;
					} // SWITCH
				}
			}
		}
		return flterSQL.toString();
	}

	/**
	 * Returns the trimmed text only if BigDecimal can parse it, so values reach the SQL as plain
	 * numbers; otherwise NumberFormatException reaches the builder, which logs it and returns
	 * null. Example: ' 12.5 ' gives 12.5, and 1e3 is accepted and returned as 1e3. A null value
	 * becomes the text null and is rejected.
	 */
	private String toNumericLiteral(Object value) {
		String text = String.valueOf(value).trim();
		new BigDecimal(text); // rejects anything that is not a number
		return text;
	}

	/**
	 * Maps measure filter type codes 0 to 5 to comparison operators; any other code falls back to
	 * "=".
	 */
	private String getMeasureFilterOperator(int type) {
		switch (type) {
		case 0:
			return "=";
		case 1:
			return ">";
		case 2:
			return ">=";
		case 3:
			return "<";
		case 4:
			return "<=";
		case 5:
			return "<>";
		}
		return "=";
	}

	/**
	 * Append ExtendSQL节点 <br>
	 * 如果缓存，缓存下面这些子节点<br>
	 * 如果包含WITH语句：<br>
	 * 1。缓存ExtendSQL：partA + EXT_SQL_PART_1 + partC + EXT_SQL_PART_2 <br>
	 * 2。缓存EXT_SQL_PART_1：partB <br>
	 * 3。缓存EXT_SQL_PART_2：partD <br>
	 * <br>
	 * 如果不包含WITH语句：<br>
	 * 1。缓存ExtendSQL：partA + ORIGINAL_SQL + partC<br>
	 * <br>
	 * 
	 * @param partA
	 * @param partB
	 * @param partC
	 * @param partD
	 * @param doc
	 * @param root
	 */
	private void makeCachSQL(String partA, String partB, String partC, String partD, Document doc, Element root) {
		// For a split WITH body, the ExtendSQL text is the CTE prefix, the EXT_SQL_PART_1
		// placeholder, the final SELECT and the EXT_SQL_PART_2 placeholder. The head and tail go
		// into their own nodes, and all three are appended to root in that order.
		if (mUseWithSQL == true) {
			// 生成ExtendSQL
			Element ExtendSQL = doc.createElement("ExtendSQL");
			root.appendChild(ExtendSQL);
			String extSQL = new StringBuilder(partA).append("\n\n").append("{@EXT_SQL_PART_1@}").append("\n\n").append(partC).append("{@EXT_SQL_PART_2@}").toString();
			ExtendSQL.appendChild(doc.createCDATASection(extSQL));
			// 生成EXT_SQL_PART_1
			Element EXT_SQL_PART_1 = doc.createElement("EXT_SQL_PART_1");
			root.appendChild(EXT_SQL_PART_1);
			EXT_SQL_PART_1.appendChild(doc.createCDATASection(partB));
			// 生成EXT_SQL_PART_2
			Element EXT_SQL_PART_2 = doc.createElement("EXT_SQL_PART_2");
			root.appendChild(EXT_SQL_PART_2);
			EXT_SQL_PART_2.appendChild(doc.createCDATASection(partD));
		} else {
			// 生成ExtendSQL
			Element ExtendSQL = doc.createElement("ExtendSQL");
			root.appendChild(ExtendSQL);
			// Without WITH, partA is the head and partC the tail; only the ORIGINAL_SQL
			// placeholder sits between them, so the body text itself is not stored in the node.
			String extSQL = new StringBuilder(partA).append("\n\n").append("{@ORIGINAL_SQL@}").append("\n\n").append(partC).toString();
			ExtendSQL.appendChild(doc.createCDATASection(extSQL));
		}
	}

	/**
	 * 生成SQL，如果SQLBODY部分包含WITH子查询的话
	 */
	private String getWithGroupbySQL(String headSQL, String bodySQL, String tailSQL, Document doc, Element root) {

		// If the trimmed, lower-cased body does not start with with, the result is simply head +
		// body + tail. Otherwise the body's WITH prefix is placed in front of the head, so the
		// wrapping subquery encloses only the final SELECT.
		try {
			mUseWithSQL = false;

			String tmp = bodySQL.trim().toLowerCase();
			if (!tmp.startsWith("with")) {
				if (doc != null && root != null) {
					makeCachSQL(headSQL, bodySQL, tailSQL, null, doc, root);
				}
				return new StringBuilder(headSQL).append(bodySQL).append(tailSQL).toString();
			}

			// Scans the body one character at a time, tracking quote state and parenthesis depth.
			// Characters outside quotes at depth 0 build up keyWord, which whitespace, quotes and
			// parentheses reset. The first top-level token equal to select, in any case and
			// followed by whitespace, marks the split.
			char[] arrChars = bodySQL.toCharArray();
			boolean startSingleQuot = false;
			boolean startDoubleQuot = false;
			int braceDepth = 0;
			String keyWord = "";
			for (int i = 0, len = arrChars.length; i < len; i++) {
				char ch = arrChars[i];
				switch (ch) {
				case ' ':
				case '\t':
				case '\r':
				case '\n':
					// Whitespace ends a candidate token only at top level outside quotes; anywhere
					// else it just resets keyWord.
					if (!startSingleQuot && !startDoubleQuot && braceDepth == 0) {
						if (keyWord != null && "select".equals(keyWord.toLowerCase())) {
							// get postion before key word
							mUseWithSQL = true;
							// i is the whitespace after the token, so i - 6 is where select
							// starts. Example: in WITH t AS (SELECT a FROM x) SELECT a FROM t, the
							// inner SELECT is at depth 1 and is skipped. partA is 'WITH t AS
							// (SELECT a FROM x) ' and partC is 'SELECT a FROM t'. The result is
							// partA, head, partC and tail separated by blank lines.
							String partA = bodySQL.substring(0, i - 6/* "select" length */);
							String partB = headSQL;
							String partC = bodySQL.substring(i - 6/* "select" length */);
							String partD = tailSQL;
							if (doc != null && root != null) {
								makeCachSQL(partA, partB, partC, partD, doc, root);
							}
							return new StringBuilder(partA).append("\n\n").append(partB).append("\n\n").append(partC).append("\n\n").append(partD).toString();
						}
					}
					// reset key word
					keyWord = "";
					break;
				case '"':
					// reset key word
					keyWord = "";
					// A quote of one kind toggles its state only outside the other kind, so it is
					// treated as text inside the other. A doubled '' inside a literal toggles
					// twice and leaves the state unchanged.
					if (!startSingleQuot) {
						startDoubleQuot = !startDoubleQuot;
					}
					break;
				case '\'':
					// reset key word
					keyWord = "";
					if (!startDoubleQuot) {
						startSingleQuot = !startSingleQuot;
					}
					break;
				case '(':
					// reset key word
					keyWord = "";
					if (!startSingleQuot && !startDoubleQuot) {
						// Depth counts only parentheses outside quotes, so a select inside a CTE
						// body or a subquery sits at depth above 0 and never matches.
						braceDepth++;
					}
					break;
				case ')':
					// reset key word
					keyWord = "";
					if (!startSingleQuot && !startDoubleQuot) {
						braceDepth--;
					}
					break;
				default: // ordinary char
					if (!startSingleQuot && !startDoubleQuot && braceDepth == 0) {
						keyWord += ch;
					}
					break;
				} // switch
			} // for

			// No top-level select followed by whitespace was found, for example when SELECT ends
			// the body. The body is then used unsplit and mUseWithSQL stays false.
			arrChars = null;
			if (doc != null && root != null) {
				makeCachSQL(headSQL, bodySQL, tailSQL, null, doc, root);
			}
			return new StringBuilder(headSQL).append(bodySQL).append(tailSQL).toString();
		} catch (Exception ex) {
			// On any failure, the joined SQL and the exception are logged, the unsplit cache nodes
			// are written when requested, and the unsplit joined SQL is returned.
			String sql = new StringBuilder(headSQL).append(bodySQL).append(tailSQL).toString();
			LogManager.WriteLog("HybridSQLHelper.getWithGroupbySQL(Exception)", sql);
			LogManager.WriteLog("HybridSQLHelper.getWithGroupbySQL(Exception)", ex);
			if (doc != null && root != null) {
				makeCachSQL(headSQL, bodySQL, tailSQL, null, doc, root);
			}
			return new StringBuilder(headSQL).append(bodySQL).append(tailSQL).toString();
		}
	}

}
