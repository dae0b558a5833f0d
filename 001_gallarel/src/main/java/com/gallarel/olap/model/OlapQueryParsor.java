/*
 * Turns a pivot-report request, given either as a JSON object or as an XML document, into one
 * OlapDocument that holds the command, display options, source fields, styles, hidden paths,
 * multi-row headers, export settings, parameter values and data-source model. DeSerialize picks
 * the format from the first non-blank character and hands off to DeSerializeJSON or
 * DeSerializeXML. The JSON path reads each section inline in a fixed order. The XML path walks the
 * root's children and sends each named section to a private helper. Both paths write into the
 * single document held by the parser, and on any exception they log the input, record an error
 * message on that document and return null.
 */
package com.gallarel.olap.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.service.ServiceVariables;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every parse call writes into the same held document, so a second call on one parser overwrites
 * its scalar settings; the JSON path also appends to whatever Fields collection the document
 * already holds.
 */
public final class OlapQueryParsor {
	/**
	 * Target of all parsing; the constructor guarantees it is never null, so the catch blocks can
	 * always record an error message on it.
	 */
	private OlapDocument mDocument=null;
	/**
	 * Passing null gets a fresh empty OlapDocument; passing an existing one makes the parser fill
	 * and return that same instance.
	 */
	public OlapQueryParsor(OlapDocument doc) {
		this.mDocument=doc;
		if(this.mDocument==null) this.mDocument = new OlapDocument();
	}
	
	/**
	 * Input must not be null, since it is trimmed before either parser runs. A leading brace, as
	 * in {"Command":{...}}, selects JSON and stamps RequestVersion 2; anything else, such as
	 * <OlapDocument>..., is parsed as XML with RequestVersion 1. The stamp is set before parsing,
	 * so it stays on the document even when parsing fails and null comes back.
	 */
	public OlapDocument DeSerialize(String xmlorJson, String sql) {
		xmlorJson=xmlorJson.trim();
		if(xmlorJson.startsWith("{")) {
			mDocument.RequestVersion=2;
			return DeSerializeJSON(xmlorJson, sql);
		}else {
			mDocument.RequestVersion=1;
			return DeSerializeXML(xmlorJson, sql);
		}
	}
	
	/**
	 * Reads the sections Command, Options, Fields, Style, HiddenPaths, MultiHeaders, Export and
	 * DataSource in that order, each only when its key is present (Command's contents are read
	 * directly), and copies values with the Utility JSON converters and their fallbacks. The order
	 * matters: Fields and Style must be read before DataSource, because the formula text they
	 * collect decides which parameter elements reach Variables. Returns the filled document, or
	 * null after logging when any step throws.
	 */
	public OlapDocument DeSerializeJSON(String json, String sql) {
		
		JsonObject olapCommand=null;
		JsonObject cmd = null,jObject1=null,jObject2=null;
		JsonArray array=null,array2=null,array3=null;
		OlapField fld=null;
		try {
			// Accumulates every formula string seen while parsing (field Formula and Formula2,
			// custom-dimension formulas, the style condition formula) so the DataSource step can
			// keep only the parameters those formulas mention.
			StringBuffer sbFormula = new StringBuffer();
			// Malformed JSON or a top-level value that is not an object throws here and ends in
			// the catch block, which returns null.
			olapCommand=new JsonParser().parse(json).getAsJsonObject();
			cmd=olapCommand.get("Command").getAsJsonObject();
			if(olapCommand.has("Command")) {
				// In the JSON format all codes arrive already numeric; the XML path instead maps
				// words such as OutputType="XML" to these numbers. Defaults here differ from the
				// XML path: CacheMode falls back to 1 and PageSize to 0 here, against 0 and 1000
				// there.
				mDocument.OlapCommand = new OlapCommand( Utility.JsonToString(cmd.get("Type")), Utility.JsonToString(cmd.get("Param")) );
				// JSON requests always get output type 0; only the XML path can switch it to 1.
				mDocument.OlapCommand.OlapOutputType = 0;
				mDocument.setExpiredMinutes( Utility.JsonToInteger(cmd.get("ExpiredMinutes"),0));
				mDocument.setUpdateMinutes(Utility.JsonToInteger(cmd.get("UpdateMinutes"),0));
				mDocument.OlapCommand.CacheMode = Utility.JsonToInteger(cmd.get("CacheMode"),1);
				mDocument.OlapCommand.UseHybrid =Utility.JsonToBoolean(cmd.get("UseHybrid"),true);
				mDocument.OlapCommand.UseHybridAutoSort = Utility.JsonToBoolean(cmd.get("UseHybridAutoSort"),false);
				mDocument.OlapCommand.UsePaging = Utility.JsonToBoolean(cmd.get("UsePaging"),true);
				mDocument.OlapCommand.CurrentPage = Utility.JsonToInteger(cmd.get("CurrentPage"),0);
				mDocument.OlapCommand.PageSize = Utility.JsonToInteger(cmd.get("PageSize"),0);
				mDocument.OlapCommand.FilterKeyWord = Utility.JsonToString( cmd.get("KeyWord"),"");
				// When MaxRecord is absent, the service-wide row limit applies, the same fallback
				// the XML path uses.
				mDocument.OlapCommand.FilterMaxRows = Utility.JsonToInteger(cmd.get("MaxRecord"),ServiceVariables.FILTER_LIMIT_ROWS);
				mDocument.OlapCommand.setExportSheetSize(Utility.JsonToInteger(cmd.get("ExportSheetSize"),0));
				mDocument.OlapCommand.setRowMergeDisable(Utility.JsonToBoolean(cmd.get("RowMergeDisable"),false));
			}
			
			//read olapDocument option
			if(olapCommand.has("Options")) {
				// The cmd variable is reused for each section object; from here on it no longer
				// refers to the Command object.
				cmd = olapCommand.get("Options").getAsJsonObject();
				// Location codes are taken as raw integers; in XML the words Top and Left become 1
				// and everything else 0, so JSON senders must use those same numbers.
				mDocument.RowTotalLocation=Utility.JsonToInteger( cmd.get("RowTotalLocation"),0);
				mDocument.ColumnTotalLocation=Utility.JsonToInteger( cmd.get("ColumnTotalLocation"),0);
				mDocument.RowGrandTotalLocation=Utility.JsonToInteger( cmd.get("RowGrandTotalLocation"),0);
				mDocument.ColumnGrandTotalLocation=Utility.JsonToInteger( cmd.get("ColumnGrandTotalLocation"),0);
				mDocument.RowGrandTotalText=Utility.JsonToString( cmd.get("RowGrandTotalText"),"");
				mDocument.ColumnGrandTotalText=Utility.JsonToString(cmd.get("ColumnGrandTotalText"),"");
				mDocument.RowTotalText=Utility.JsonToString(cmd.get("RowTotalText"),"");
				mDocument.ColumnTotalText= Utility.JsonToString( cmd.get("ColumnTotalText"),"");
				// All four Display flags default to true when missing here, whereas in XML a
				// missing attribute yields false.
				mDocument.DisplayColumnSubTotal=Utility.JsonToBoolean(cmd.get("DisplayColumnSubTotal"),true);
				mDocument.DisplayRowSubTotal=Utility.JsonToBoolean(cmd.get("DisplayRowSubTotal"),true);
				mDocument.DisplayColumnGrandTotal=Utility.JsonToBoolean(cmd.get("DisplayColumnGrandTotal"),true);
				mDocument.DisplayRowGrandTotal=Utility.JsonToBoolean(cmd.get("DisplayRowGrandTotal"),true);
				mDocument.HideTotalChildIsOneColumn=Utility.JsonToBoolean(cmd.get("HideTotalChildIsOneColumn"),false);
				mDocument.HideTotalChildIsOneRow=Utility.JsonToBoolean(cmd.get("HideTotalChildIsOneRow"),false);
				mDocument.setUseMultiHeaderLayout(Utility.JsonToBoolean(cmd.get("UseMultiHeaderLayout"),false));
				mDocument.EmptyCellText=Utility.JsonToString(cmd.get("EmptyCellText"),"");
				mDocument.NotAvaliableCellText=Utility.JsonToString(cmd.get("NotAvaliableCellText"),"");
				mDocument.ZeroDivisioinCellText=Utility.JsonToString(cmd.get("ZeroDivisioinCellText"),"");
				mDocument.ErrorCellText=Utility.JsonToString(cmd.get("ErrorCellText"),"");
				mDocument.ViewType=Utility.JsonToInteger(cmd.get("ViewType"),0);
			}
			
			//소스항목정보
			if(olapCommand.has("Fields")) {
				// Each non-null array entry becomes one OlapField, built from its Key and Caption
				// and appended to the document's Fields in array order.
				array = olapCommand.get("Fields").getAsJsonArray();
				for(JsonElement item:array) {
					if(item==null || item.isJsonNull()) continue;

					cmd=item.getAsJsonObject();
					fld= new OlapField( Utility.JsonToString(cmd.get("Key"),""),  Utility.JsonToString( cmd.get("Caption"),""));
					fld.Area=Utility.JsonToInteger(cmd.get("Area"),0);
					fld.Category=Utility.JsonToInteger(cmd.get("Category"),0);
					fld.CreateType=Utility.JsonToInteger(cmd.get("CreateType"),0);
					fld.SummaryType=Utility.JsonToInteger(cmd.get("SummaryType"),0);
					fld.SummaryVariation=Utility.JsonToInteger(cmd.get("SummaryVariation"),0);
					fld.SummaryBaseFieldKey=Utility.JsonToString(cmd.get("SummaryBaseFieldKey"),"");
					fld.TotalSummaryType=Utility.JsonToInteger(cmd.get("TotalSummaryType"),0);
					fld.VisibleSubTotal=Utility.JsonToBoolean(cmd.get("VisibleSubTotal"),true);
					// Unit falls back to 1.0 and Width to NaN, so a NaN width means no width was
					// sent.
					fld.Unit=Utility.JsonToDouble(cmd.get("Unit"),1.0);
					fld.GroupByType= Utility.JsonToInteger(cmd.get("GroupByType"),0);
					fld.SortType=Utility.JsonToInteger(cmd.get("SortType"),0);
					fld.MeasureSortField=Utility.JsonToString(cmd.get("MeasureSortField"),"");
					fld.InDimensions=Utility.JsonToString(cmd.get("InDimensions"),"");
					fld.ToolTipField=Utility.JsonToString(cmd.get("ToolTipField"),"");
					fld.SortBaseFieldKey=Utility.JsonToString(cmd.get("SortBaseField"),"");
					fld.Width=Utility.JsonToDouble(cmd.get("Width"),Double.NaN);
					fld.Formula=Utility.JsonToString(cmd.get("Formula"),"");
					fld.Formula2=Utility.JsonToString(cmd.get("Formula2"),"");
					// Both formulas go into the shared buffer even when empty, so an empty formula
					// adds nothing to the later parameter match.
					sbFormula.append(fld.Formula); sbFormula.append(fld.Formula2);
					// When missing, headers default to Left and data cells to Right; the XML path
					// has no such default and keeps an empty string.
					fld.HeaderAlignment=Utility.JsonToString(cmd.get("HeaderAlignment"),"Left");
					fld.DataAlignment=Utility.JsonToString(cmd.get("DataAlignment"),"Right");
					fld.setFormat( Utility.JsonToString( cmd.get("Format"),"")); 
					fld.HeaderCellStyle=Utility.JsonToString(cmd.get("HeaderCellStyle"),null);
					fld.HeaderTotalCellStyle=Utility.JsonToString(cmd.get("HeaderCellStyle"),null);
					fld.DataCellStyle=Utility.JsonToString(cmd.get("DataCellStyle"),null);
					fld.DataTotalCellStyle=Utility.JsonToString(cmd.get("TotalDataCellStyle"),null);
					fld.DataGrandTotalCellStyle=Utility.JsonToString(cmd.get("GrandTotalDataCellStyle"),null);
					
					//read CustomSortList
					if(cmd.has("CustomSortList")) {
						// Sort entries keep their JSON array order; a non-string entry is
						// converted through JsonToString with an empty-string fallback.
						fld.CustomSortList = new Vector<String>();
						array2=cmd.get("CustomSortList").getAsJsonArray();
						for(JsonElement sortText:array2) {
							fld.CustomSortList.add( Utility.JsonToString(sortText,""));
						}
					}
					//read CustomDimensions
					if(cmd.has("CustomDimensionList")) {
						// Each non-null item becomes an OlapCustomDimension keyed by its Key and
						// named by its Name; both of its formulas join the shared formula buffer
						// before the item is stored.
						fld.CustomDimensionList = new KeyValueCollection();
						array2 = cmd.get("CustomDimensionList").getAsJsonArray();
						for(JsonElement dim:array2) {
							if(dim==null || dim.isJsonNull()) continue;
							jObject1=dim.getAsJsonObject();
							OlapCustomDimension cus = new OlapCustomDimension(
									Utility.JsonToString(jObject1.get("Key"),""),
									Utility.JsonToString(jObject1.get("Name"),""));
							cus.Formula = Utility.JsonToString(jObject1.get("Formula"),"");
							cus.DataCellFormula = Utility.JsonToString(jObject1.get("DataCellFormula"),"");
							cus.DisplayBlankEntry=Utility.JsonToBoolean(jObject1.get("DisplayBlankEntry"),false);
							cus.DataCellStyleKey=Utility.JsonToString(jObject1.get("DataCellStyleKey"),"");
							cus.HeaderCellStyleKey=Utility.JsonToString(jObject1.get("HeaderCellStyleKey"),"");
							sbFormula.append(cus.Formula);sbFormula.append(cus.DataCellFormula);
							fld.CustomDimensionList.Add(cus);
						}
					}
					//read Dimension Group Info
					if(cmd.has("DimensionGroupInfo")) {
						jObject1=cmd.get("DimensionGroupInfo").getAsJsonObject();
						// Group info is created whenever the key exists, and GroupItems starts
						// empty so a field with no Items still has a usable collection.
						fld.DimensionGroupInfo=new DimensionGroupInfo();
						fld.DimensionGroupInfo.Field=Utility.JsonToString(jObject1.get("Field"),"");
						fld.DimensionGroupInfo.GroupItems=new KeyValueCollection();
						if(jObject1.has("Items")) {
							array2=jObject1.get("Items").getAsJsonArray();
							for(JsonElement itm:array2) {
								if(itm==null || itm.isJsonNull()) continue;
								jObject2=itm.getAsJsonObject();
								DimensionGroupItem gItem=new DimensionGroupItem(Utility.JsonToString(jObject2.get("Name"),""), Utility.JsonToString(jObject2.get("Name"),""));
								// Item types arrive numeric here; in XML, Others maps to 1, All to
								// 2 and anything else to 0.
								gItem.ItemType=Utility.JsonToInteger(jObject2.get("Type"),0);
								gItem.Entries=new KeyValueCollection();
								// Each entry string is stored in Entries in array order; an item
								// without Entries keeps an empty collection.
								if(jObject2.has("Entries")) {
									array3=jObject2.get("Entries").getAsJsonArray();
									for(JsonElement text:array3) {
										gItem.Entries.Add(Utility.JsonToString(text,""));
									}
								}
								fld.DimensionGroupInfo.GroupItems.Add(gItem);
							}
						}
					}
					
					
					//read FilterInfo
					if(cmd.has("FilterInfo")) {
						jObject1=cmd.get("FilterInfo").getAsJsonObject();
						// All filter codes are read as plain numbers, and both measure thresholds
						// fall back to NaN so an unset bound is distinguishable from zero.
						fld.FilterInfo=new OlapFilter();
						fld.FilterInfo.FilterType=Utility.JsonToInteger(jObject1.get("FilterType"),0);
						fld.FilterInfo.FilterKind=Utility.JsonToInteger(jObject1.get("FilterKind"),0);
						fld.FilterInfo.MeasureFilterTypeA=Utility.JsonToInteger(jObject1.get("MeasureFilterTypeA"),0);
						fld.FilterInfo.MeasureFilterTypeB=Utility.JsonToInteger(jObject1.get("MeasureFilterTypeB"),0);
						fld.FilterInfo.MeasureAndOrOperator=Utility.JsonToInteger(jObject1.get("MeasureAndOrOperator"),0);
						fld.FilterInfo.MeasureFilterValueA=Utility.JsonToDouble(jObject1.get("MeasureFilterValueA"),Double.NaN);
						fld.FilterInfo.MeasureFilterValueB=Utility.JsonToDouble(jObject1.get("MeasureFilterValueB"),Double.NaN);
						fld.FilterInfo.HasMeasureFilter=Utility.JsonToBoolean(jObject1.get("HasMeasureFilter"),false);
						// Each value, for example "A" and "B" from ["A","B"], is added to the
						// filter in order.
						if(jObject1.has("Values")) {
							array2=jObject1.get("Values").getAsJsonArray();
							for(JsonElement value:array2) {
								fld.FilterInfo.Add(Utility.JsonToString(value,""));
							}
						}
					}
					
					//read HierarchyGroupInfo
					if(cmd.has("HierarchyInfo")) {
						jObject1=cmd.get("HierarchyInfo").getAsJsonObject();
						// Childrens is filled from objects that carry SelectKey and FieldKey,
						// skipping null entries.
						fld.HierarchyGroupInfo=new HierarchyGroupInfo();
						fld.HierarchyGroupInfo.CurrentIndex=Utility.JsonToInteger(jObject1.get("Current"),0);
						if(jObject1.has("Childrens")) {
							array2=jObject1.get("Childrens").getAsJsonArray();
							for(JsonElement child:array2) {
								if(child==null || child.isJsonNull()) continue;
								jObject2=child.getAsJsonObject();
								HierarchyGroupChild nChild=new HierarchyGroupChild();
								nChild.SelectKey=Utility.JsonToString(jObject2.get("SelectKey"),"");
								nChild.FieldKey=Utility.JsonToString(jObject2.get("FieldKey"),"");
								fld.HierarchyGroupInfo.Childrens.addElement(nChild);
							}
						}
						// Filter is an array of arrays, each inner array one path:
						// [["A","B"],["C"]] adds two vectors, [A,B] and [C]. The XML path carries
						// the same path as one string joined with _@@_.
						if(jObject1.has("Filter")) {
							array2=jObject1.get("Filter").getAsJsonArray();
							for(JsonElement cArray:array2) {
								if(cArray==null || cArray.isJsonNull()) continue;
								array3=cArray.getAsJsonArray();
								Vector<String> filter=new Vector<String>();
								for(JsonElement txt:array3) {
									filter.addElement(Utility.JsonToString(txt, ""));
								}
								fld.HierarchyGroupInfo.Filter.addElement(filter);
							}
						}
					}
					
					// Appended after all of the field's nested sections are read, so a failure in
					// any of them leaves this field out and the whole parse returns null.
					mDocument.Fields.Add(fld);
					
				}//end for
				
			}//end if
			
			//read Global Style
			if(olapCommand.has("Style")) {
				cmd =olapCommand.get("Style").getAsJsonObject();
				// The global condition formula joins the buffer here, before the DataSource block,
				// so parameters it names are kept too.
				mDocument.ConditionFormula=Utility.JsonToString(cmd.get("Formula"));
				sbFormula.append(mDocument.ConditionFormula);
				mDocument.Style.ColsCellStyle = Utility.JsonToString(cmd.get("ColsCellStyle"));
				mDocument.Style.ColsTotalCellStyle=Utility.JsonToString(cmd.get("ColsTotalCellStyle"));
				mDocument.Style.ColsGrandTotalCellStyle=Utility.JsonToString(cmd.get("ColsGrandTotalCellStyle"));
				mDocument.Style.RowsCellStyle=Utility.JsonToString(cmd.get("RowsCellStyle"));
				mDocument.Style.RowsTotalCellStyle=Utility.JsonToString(cmd.get("RowsTotalCellStyle"));
				mDocument.Style.RowsGrandTotalCellStyle=Utility.JsonToString(cmd.get("RowsGrandTotalCellStyle"));
				mDocument.Style.DataCellStyle=Utility.JsonToString(cmd.get("DataCellStyle"));
				mDocument.Style.DataTotalCellStyle=Utility.JsonToString(cmd.get("DataTotalCellStyle"));
				mDocument.Style.DataGrandTotalCellStyle=Utility.JsonToString(cmd.get("DataGrandTotalCellStyle"));
				mDocument.Style.ColsCellColor=Utility.JsonToString(cmd.get("ColsCellColor"));
				mDocument.Style.ColsTotalCellColor=Utility.JsonToString(cmd.get("ColsTotalCellColor"));
				mDocument.Style.ColsGrandTotalCellColor=Utility.JsonToString(cmd.get("ColsGrandTotalCellColor"));
				mDocument.Style.RowsCellColor=Utility.JsonToString(cmd.get("RowsCellColor"));
				mDocument.Style.RowsTotalCellColor=Utility.JsonToString(cmd.get("RowsTotalCellColor"));
				mDocument.Style.RowsGrandTotalCellColor=Utility.JsonToString(cmd.get("RowsGrandTotalCellColor"));
				mDocument.Style.DataCellColor=Utility.JsonToString(cmd.get("DataCellColor"));
				mDocument.Style.DataTotalCellColor=Utility.JsonToString(cmd.get("DataTotalCellColor"));
				mDocument.Style.DataGrandTotalCellColor=Utility.JsonToString(cmd.get("DataGrandTotalCellColor"));
			}//end if
			
			//read Hidden Path
			if(olapCommand.has("HiddenPaths")) {
				// Every entry is added, including empty strings; the XML path skips empty paths.
				array= olapCommand.get("HiddenPaths").getAsJsonArray();
				mDocument.HiddenPaths=new KeyValueCollection();
				for(JsonElement path:array) {
					mDocument.HiddenPaths.Add(Utility.JsonToString(path,""));
				}
			}
			
			//read MultiHeader
			if(olapCommand.has("MultiHeaders")) {
				// MultiHeaders is an array of rows, each row an array of cell objects; a cell sets
				// only the properties present in it and keeps MultiHeaderCell's own values for the
				// rest.
				mDocument.MultiHeaderLayout = new MultiHeaderLayout();
				Vector<MultiHeaderCell> multiRows=null;
				MultiHeaderCell cell=null;
				array=olapCommand.get("MultiHeaders").getAsJsonArray();
				for(JsonElement mRow:array) {
					if(mRow==null || mRow.isJsonNull()) continue;
					multiRows =new Vector<MultiHeaderCell>();
					array2=mRow.getAsJsonArray();
					for(JsonElement mCell:array2) {
						if(mCell==null || mCell.isJsonNull()) continue;
						cell=new MultiHeaderCell();
						jObject1=mCell.getAsJsonObject();
						// The fallbacks given here only apply when the key exists but its value
						// cannot be converted, because absent keys are skipped by the has checks.
						if(jObject1.has("RowSpan")) cell.RowSpan = Utility.JsonToInteger(jObject1.get("RowSpan"),1);
						if(jObject1.has("ColSpan")) cell.ColSpan = Utility.JsonToInteger(jObject1.get("ColSpan"),1);
						if(jObject1.has("Text")) 	cell.Text = Utility.JsonToString(jObject1.get("Text"),"");
						if(jObject1.has("BackColor")) cell.BackColor=Utility.JsonToString(jObject1.get("BackColor"),"");
						if(jObject1.has("HAlign")) cell.HAlign=Utility.JsonToString(jObject1.get("HAlign"),"Left");
						if(jObject1.has("Row"))cell.RowIdx=Utility.JsonToInteger(jObject1.get("Row"),-1);
						if(jObject1.has("Col"))cell.ColIdx=Utility.JsonToInteger(jObject1.get("Col"),-1);
						multiRows.add(cell);
					}
					mDocument.MultiHeaderLayout.AddRow(multiRows);
				}
			}//end if(multiHeader)
			
			//read Export
			if(olapCommand.has("Export")) {
				jObject1 = olapCommand.get("Export").getAsJsonObject();
				// ExportRows is replaced even when Rows is absent, leaving an empty list.
				mDocument.ExportRows = new Vector<String>();
				// Font name and size fall back to the document's current values, so a bad value
				// keeps whatever was set before.
				if(jObject1.has("DefaultFontName")) 
					mDocument.setDefaultFontName(Utility.JsonToString(jObject1.get("DefaultFontName"),mDocument.getDefaultFontName()));
				if(jObject1.has("DefaultFontSize")) 
					mDocument.setDefaultFontSize(Utility.JsonToInteger(jObject1.get("DefaultFontSize"),mDocument.getDefaultFontSize()));
				if(jObject1.has("ExportTextColSeparator")) 
					mDocument.setExportTextColSeparator(Utility.JsonToString(jObject1.get("ExportTextColSeparator"),"\t"));
				if(jObject1.has("ExportTextRowSeparator")) 
					mDocument.setExportTextRowSeparator(Utility.JsonToString(jObject1.get("ExportTextRowSeparator"),"\n"));
				if(jObject1.has("Rows")) {
					array2=jObject1.get("Rows").getAsJsonArray();
					for(JsonElement mRow:array2) {
						if(mRow==null || mRow.isJsonNull()) continue;
						mDocument.ExportRows.add(Utility.JsonToString(mRow,""));
					}
				}
			}//end if
			
			//read DataSource
			if(olapCommand.has("DataSource")) {
				// Reads the report code, then builds a fresh DataSourceModel that parses the
				// DataSources object together with the sql argument passed in by the caller.
				cmd=olapCommand.get("DataSource").getAsJsonObject();
				
				//read ReportInfo
				if(cmd.has("ReportInfo")) {
					jObject1 = cmd.get("ReportInfo").getAsJsonObject();
					mDocument.setReportCode(Utility.JsonToString(jObject1.get("ReportCode"),""));
				}
				
				//dataSource Info : Including Parameters,/DataSource/...
				if(cmd.has("DataSources")) {
					jObject1 = cmd.get("DataSources").getAsJsonObject();
					mDocument.DataSource = new DataSourceModel(mDocument);
					mDocument.DataSource.ParseJson(jObject1,sql);
					if(jObject1.has("Elements")) {
						// Variables is replaced only when Elements is present; otherwise whatever
						// the document held before is kept.
						mDocument.Variables=new KeyValueCollection();
						array=jObject1.get("Elements").getAsJsonArray();
						for(JsonElement item:array) {
							if(item==null || item.isJsonNull()) continue;
							jObject2=item.getAsJsonObject();
							String key=Utility.JsonToString(jObject2.get("Name"),"");
							// Keeps only parameters whose Name occurs in the collected formula
							// text. Example: with a formula mentioning P1 and an element
							// {"Name":"P1","Values":["A","B"]}, Variables gains P1 mapped to
							// "A,B"; an element not mentioned anywhere is dropped. A matched
							// element must carry a Values array, otherwise the call fails into the
							// catch block and returns null.
							if(sbFormula.indexOf(key)>=0) {
								array2=jObject2.get("Values").getAsJsonArray();
								String value="";
								for(JsonElement mRow:array2) {
									if(mRow==null || mRow.isJsonNull()) continue;
									// Joins values with commas, skipping nulls, so ["A",null,"B"]
									// becomes "A,B".
									if(!"".equals(value)) value+=",";
									value+=Utility.JsonToString(mRow, "");
								}
								mDocument.Variables.Add(key,value);
							}
						}
					}
				}
			}//end if DataSource
			
			return mDocument;
			
		}catch(Exception ex) {
			// Logs the raw input first and then the exception, and leaves the message on the
			// document so a caller that receives null can still read the cause there.
			LogManager.WriteLog("OlapDocument.DeSerializeJSON()", json);
			LogManager.WriteLog("OlapDocument.DeSerializeJSON()",ex);
			mDocument.setErrorMessage("OlapDocument.DeSerializeJSON:"+ex.getMessage());
			return null;
		}finally {
			// Runs after the return value is already fixed, so clearing these locals has no effect
			// on the result.
			olapCommand=null;cmd=null;jObject1=null;jObject2=null;array=null;
			array2=null;array3=null;fld=null;
		}
	}
	
	

	
	/********************************************************************************************************
	 * parse olap document xml
	 * *******************************************************************************************************/
	public OlapDocument DeSerializeXML(String xml, String sql) {
		// Parses the text as a DOM tree, takes the first document child as the root, and
		// dispatches each of the root's children by element name. Section order in the XML does
		// not matter because no section reads another's output, and unknown names, including
		// whitespace text nodes, are passed over. A later duplicate of a section replaces the
		// earlier one for the sections that reset their collection first.
		DocumentBuilder docBuilder = null;
		Document xDoc = null;
		NodeList nodes = null;
		Node node = null;
		ByteArrayInputStream stream = null;
		Element ele=null;
		String tmp="";
		String tmp2="";
		

		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Turns on the Xerces feature that rejects any DOCTYPE declaration, so such input
			// fails to parse and ends in the catch block with a null result.
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			docBuilder = docFactory.newDocumentBuilder();
			// The string is encoded as UTF-8 bytes before parsing, and the parser decodes those
			// bytes itself.
			stream = new ByteArrayInputStream(xml.getBytes("utf-8"));
			xDoc = docBuilder.parse(stream);
			// Merges adjacent text nodes so each element's text is read as one piece by the
			// helpers below.
			xDoc.getDocumentElement().normalize();

			//read olap document
			nodes = xDoc.getChildNodes();
			node = nodes.item(0);
	
			//read child nodes
			nodes = node.getChildNodes();
			
			int len=nodes.getLength();
			for (int i =0;i< len;i++) {
				
				node = nodes.item(i);
				String nodeName = node.getNodeName();

				// DATA_SOURCE carries the report code and data-source definitions and is the only
				// section that needs the sql argument.
				if("DATA_SOURCE".equals(nodeName)) {
					readReportInfo(node,sql);
					continue;
				}

				//Command
				if ("Command".equals(nodeName)) {
					ele=(Element)node;
					// Type and Param feed the OlapCommand constructor; the other attributes are
					// applied to the new command afterwards.
					tmp=ele.getAttribute("Type"); tmp2=ele.getAttribute("Param");
					mDocument.setExpiredMinutes(Utility.ParseToInteger(ele.getAttribute("ExpiredMinutes"),0));
					mDocument.setUpdateMinutes(Utility.ParseToInteger(ele.getAttribute("UpdateMinutes"),0));
					mDocument.OlapCommand = new OlapCommand(tmp,tmp2);
					mDocument.OlapCommand.FilterKeyWord = ele.getAttribute("KeyWord");
					mDocument.OlapCommand.FilterMaxRows = Utility.ParseToInteger(ele.getAttribute("MaxRecord"),ServiceVariables.FILTER_LIMIT_ROWS);
					// The hybrid flags and the paging flag, read from the attribute named
					// UsePageing, are only ever set to true here; any other value leaves them as
					// the new OlapCommand set them. The "" prefix keeps the comparison on a plain
					// string.
					tmp=(""+ele.getAttribute("UseHybrid")).toLowerCase();
					if("true".equals(tmp)) mDocument.OlapCommand.UseHybrid=true;
					tmp=(""+ele.getAttribute("UseHybridAutoSort")).toLowerCase();
					if("true".equals(tmp)) mDocument.OlapCommand.UseHybridAutoSort=true;
					tmp=ele.getAttribute("OutputType");
					// Only the exact text XML selects output type 1; otherwise the value stays as
					// the constructor left it.
					if("XML".equals(tmp)) mDocument.OlapCommand.OlapOutputType = 1;
					tmp=(""+ele.getAttribute("UsePageing")).toLowerCase();
					if("true".equals(tmp)) mDocument.OlapCommand.UsePaging=true;
					mDocument.OlapCommand.CurrentPage=Utility.ParseToInteger(ele.getAttribute("CurrentPage"),0);
					// Page size falls back to 1000 and cache mode to 0 in this format.
					mDocument.OlapCommand.PageSize=Utility.ParseToInteger(ele.getAttribute("PageSize"),1000);
					mDocument.OlapCommand.CacheMode = Utility.ParseToInteger(ele.getAttribute("CacheMode"),0);
					mDocument.OlapCommand.setExportSheetSize(Utility.ParseToInteger(ele.getAttribute("ExportSheetSize"),0));
					// This flag is compared case-sensitively, unlike the other booleans, which are
					// lower-cased first, so only the exact text true enables it.
					mDocument.OlapCommand.setRowMergeDisable("true".equals(""+(ele.getAttribute("RowMergeDisable"))));
					continue;
				}
				
				//parse document Parameters Elements
				if("Elements".equals(nodeName)) {
					// Variables is rebuilt here; unlike the JSON path, every element is kept
					// whether or not a formula mentions it.
					mDocument.Variables=new KeyValueCollection();
					parseElements(node);
					continue;
				}
				
				//read olapDocument option
				if ("Options".equals(nodeName)) {
					ele=(Element)node;
					tmp=new StringBuilder().append(ele.getAttribute("RowTotalLocation")).toString();
					// Row locations map Top to 1 and column locations map Left to 1; any other or
					// missing value gives 0.
					if ("Top".equals(tmp)) mDocument.RowTotalLocation = 1;
					else mDocument.RowTotalLocation = 0;
					tmp=new StringBuilder().append( ele.getAttribute("ColumnTotalLocation")).toString();
					if ("Left".equals(tmp)) mDocument.ColumnTotalLocation = 1;
					else mDocument.ColumnTotalLocation = 0;
					tmp=new StringBuilder().append( ele.getAttribute("RowGrandTotalLocation")).toString();
					if ("Top".equals(tmp)) mDocument.RowGrandTotalLocation = 1;
					else mDocument.RowGrandTotalLocation = 0;
					tmp=new StringBuilder().append(ele.getAttribute("ColumnGrandTotalLocation")).toString();
					if ("Left".equals(tmp)) mDocument.ColumnGrandTotalLocation = 1;
					else mDocument.ColumnGrandTotalLocation = 0;
					mDocument.RowGrandTotalText=new StringBuilder().append( ele.getAttribute("RowGrandTotalText")).toString();
					mDocument.ColumnGrandTotalText=new StringBuilder().append( ele.getAttribute("ColumnGrandTotalText")).toString();
					mDocument.RowTotalText=new StringBuilder().append(ele.getAttribute("RowTotalText")).toString();
					mDocument.ColumnTotalText=new StringBuilder().append(ele.getAttribute("ColumnTotalText")).toString();
					// Flags are lower-cased before the test, so True or TRUE count; a missing
					// attribute reads as an empty string and gives false.
					mDocument.DisplayColumnSubTotal="true".equals(new StringBuilder().append(ele.getAttribute("DisplayColumnSubTotal")).toString().toLowerCase());
					mDocument.DisplayRowSubTotal="true".equals(new StringBuilder().append( ele.getAttribute("DisplayRowSubTotal")).toString().toLowerCase());
					mDocument.DisplayColumnGrandTotal="true".equals(new StringBuilder().append(ele.getAttribute("DisplayColumnGrandTotal")).toString().toLowerCase());
					mDocument.DisplayRowGrandTotal="true".equals(new StringBuilder().append( ele.getAttribute("DisplayRowGrandTotal")).toString().toLowerCase());
					mDocument.HideTotalChildIsOneColumn="true".equals(new StringBuilder().append(ele.getAttribute("HideTotalChildIsOneColumn")).toString().toLowerCase());
					mDocument.HideTotalChildIsOneRow="true".equals(new StringBuilder().append(ele.getAttribute("HideTotalChildIsOneRow")).toString().toLowerCase());
					mDocument.setUseMultiHeaderLayout( "true".equals(new StringBuilder().append(ele.getAttribute("UseMultiHeaderLayout")).toString().toLowerCase()));
					mDocument.EmptyCellText=new StringBuilder().append(ele.getAttribute("EmptyCellText")).toString();
					mDocument.NotAvaliableCellText=new StringBuilder().append(ele.getAttribute("NotAvaliableCellText")).toString();
					mDocument.ZeroDivisioinCellText=new StringBuilder().append(ele.getAttribute("ZeroDivisioinCellText")).toString();
					mDocument.ErrorCellText=new StringBuilder().append(ele.getAttribute("ErrorCellText")).toString();
					tmp =new StringBuilder().append( ele.getAttribute("ViewType")).toString();
					
					// TreeView selects view type 1; any other value, or none, gives 0.
					if("TreeView".equals(tmp)) mDocument.ViewType=1;
					else mDocument.ViewType=0;
					continue;
				}
				
				//parsing Style
				if ("Style".equals(nodeName)) {
					// Style.Read handles the style node itself, then readStyle pulls the condition
					// formula out of its Formula child.
					mDocument.Style.Read(node);
					readStyle(node);
					continue;
				}
				
				//parsing Export
				if ("Export".equals(nodeName)) {
					readExportRows(node);
					continue;
				}
				
				//source field nodes of each Field that include dim,measure,period field
				if ("Fields".equals(nodeName)) {
					// Fields is replaced, not appended to, so a document passed in with existing
					// fields loses them when a Fields section appears.
					mDocument.Fields= new KeyValueCollection();
					parseFields(node);
					continue;
				}
				
				//parsing document hidden path
				if ("HiddenPaths".equals(nodeName)) {
					mDocument.HiddenPaths=new KeyValueCollection();
					parseHiddenPaths(node);
					continue;
				}
				
				//parsing multi page header layout
				if ("MultiHeaders".equals(nodeName)) {
					mDocument.MultiHeaderLayout = new MultiHeaderLayout();
					parseMultiHeaders(node);
					continue;
				}
				
			}//end for
			
			// The stream is a ByteArrayInputStream, so closing it here releases nothing beyond the
			// reference.
			if(stream!=null) stream.close();docBuilder=null;xDoc=null;nodes=null;node=null;
			stream=null;ele=null;
			return mDocument;
		}
		catch (Exception error) {
			LogManager.WriteLog("OlapDocument.parseDocumentXml()", xml);
			LogManager.WriteLog("OlapDocument.parseDocumentXml()",error);
			mDocument.setErrorMessage("OlapDocument.parsing:"+error.getMessage());
			return null;
		}
		finally {
			docBuilder=null;xDoc=null;nodes=null;node=null;stream=null;ele=null;
		}
	}

	//read ExportRows
	private void readExportRows(Node parent) throws Exception{
		mDocument.ExportRows = new Vector<String>();
		NodeList nodes=parent.getChildNodes();
		Node node=null;
		Element ele=(Element)parent;
		mDocument.setDefaultFontName(ele.getAttribute("DefaultFontName"));
		mDocument.setDefaultFontSize(Utility.ToInteger(ele.getAttribute("DefaultFontSize"),11));
		mDocument.setExportTextColSeparator(ele.getAttribute("ExportTextColSeparator"));
		mDocument.setExportTextRowSeparator(ele.getAttribute("ExportTextRowSeparator"));
		int len=nodes.getLength();
		for(int i=0;i<len;i++) {
			node=nodes.item(i);
			if("Row".equals(node.getNodeName())) {
				mDocument.ExportRows.add(((Element)node).getTextContent());
			}
		}
	}
	
	//read Style formula Document
	private void readStyle(Node parent) throws Exception{
		NodeList nodes=parent.getChildNodes();
		Node node=null,cdataSection=null;
		CharacterData cd;
		int len=nodes.getLength();
		for (int i =0;i<len;i++) {
			node=nodes.item(i);
			if("Formula".equals(node.getNodeName()) && node.getFirstChild()!=null){
				for (cdataSection = node.getFirstChild();cdataSection !=null; cdataSection = cdataSection.getNextSibling()) {
			        if(cdataSection.getNodeType()== Node.CDATA_SECTION_NODE) {
			    		cd = (CharacterData)cdataSection;
				        mDocument.ConditionFormula=cd.getData();
				        break;
			        }
			    }
				break;
			}
		}//end for
		node=null;nodes=null;
	}
	
	//read dataSource Info
	private void readReportInfo(Node parent,String sql) throws Exception{
		mDocument.DataSource = new DataSourceModel(mDocument);
		NodeList nodes=parent.getChildNodes(),nodesRow=null;
		Node node=null,document=null;
		for(int i=0,len=nodes.getLength();i<len;i++) {
			node=nodes.item(i);
			if ("Document".equals(node.getNodeName())) {document=node;break;}
		}
		//read DataSource Document Info
		if(document!=null) {
			nodes=document.getChildNodes();
			for(int i=0,len=nodes.getLength();i<len;i++) {
				node=nodes.item(i);
				if("ReportInfo".equals(node.getNodeName())) {
					mDocument.setReportCode(((Element)node).getAttribute("ReportCode"));
				}else if("DataSources".equals(node.getNodeName())) {
					//DataSource의 DataSource 정보
					nodesRow=node.getChildNodes();
					for(int j=0,jlen=nodesRow.getLength();j<jlen;j++) {
						document=nodesRow.item(j);
						if("Data".equals(document.getNodeName()))
							mDocument.DataSource.Parse(document,sql);
					}
				}
			}//for
		}//end if
		node=null;nodes=null;nodesRow=null;document=null;
	}
	
	
	//read DataSource Parameters
	private void parseElements(Node parent) {
		NodeList nodes = parent.getChildNodes(),nodes2=null;
		Node node=null;
		int len=nodes.getLength();
		for(int i=0;i<len;i++){
			node = nodes.item(i);
			if("Element".equals(node.getNodeName())){
				String key=((Element)node).getAttribute("Name");
				nodes2 = node.getChildNodes();
				String value="";
				for(int x=0,max=nodes2.getLength();x<max;x++){
					node=nodes2.item(x);
					if(node.getNodeType()!=Node.ELEMENT_NODE) continue;
					if("Value".equals(node.getNodeName())) {
						if(!"".equals(value)) value+=",";
						value+=((Element)node).getTextContent();
					}
				}
				mDocument.Variables.Add(key, value);				
			}
		}
		node=null;nodes=null;nodes2=null;
	}
	
	//parse field Items Nodes
	private void parseFields(Node parent) {
		NodeList nodes = parent.getChildNodes();
		Node node = null;
		Element ele = null;
		String tmp="";
		OlapField fld=null;
		
		int len=nodes.getLength();
		for(int i=0;i<len;i++){
			node = nodes.item(i);
			if ("Field".equals(node.getNodeName())) {
				ele =(Element)node;
				fld = new OlapField ( ""+ele.getAttribute("Key"),""+ele.getAttribute("Caption"));
				tmp=ele.getAttribute("Area");
				// Row=1, Column=2, Filter=3, Data=4; Hidden and anything else give 0.
				if("Column".equals(tmp)) fld.Area = 2;
				else if("Row".equals(tmp)) fld.Area = 1;
				else if("Data".equals(tmp)) fld.Area = 4;
				else if("Filter".equals(tmp)) fld.Area = 3;
				else if("Hidden".equals(tmp)) fld.Area = 0;
				else fld.Area = 0;
				
				tmp=ele.getAttribute("Category");
				if("Attribute".equals(tmp)) fld.Category= 3;
				else if("Period".equals(tmp)) fld.Category= 4;
				else if("Measure".equals(tmp)) fld.Category= 2;
				else if("Dimension".equals(tmp)) fld.Category= 1;
				else if("Default".equals(tmp)) fld.Category= 0;
				else fld.Category= 0;
				
				tmp=ele.getAttribute("CreateType");
				if("DimensionGroup".equals(tmp)) fld.CreateType= 2;
				else if("HierarchyGroup".equals(tmp)) fld.CreateType= 3;
				else if("Measures".equals(tmp)) fld.CreateType= 1;
				else if("Default".equals(tmp)) fld.CreateType= 0;
				else fld.CreateType=0;
				
				tmp=ele.getAttribute("SummaryType");
				if("None".equals(tmp)) fld.SummaryType= 0;
				else if("Sum".equals(tmp)) fld.SummaryType= 1;
				else if("Min".equals(tmp)) fld.SummaryType= 2;
				else if("Max".equals(tmp)) fld.SummaryType= 3;
				else if("Average".equals(tmp)) fld.SummaryType= 4;
				else if("Count".equals(tmp)) fld.SummaryType= 5;
				else if("Calculate".equals(tmp)) fld.SummaryType= 9;
				else if("DistinctCount".equals(tmp)) fld.SummaryType= 13;
				else if("Text".equals(tmp)) fld.SummaryType= 14;
				else fld.SummaryType= 0;
				
				tmp=ele.getAttribute("SummaryVariation");
				if("None".equals(tmp)) fld.SummaryVariation = 0;
				else if("Absolute".equals(tmp)) fld.SummaryVariation = 1;
				else if("Percent".equals(tmp)) fld.SummaryVariation = 2;
				else if("PercentOfColumn".equals(tmp)) fld.SummaryVariation = 3;
				else if("PercentOfRow".equals(tmp)) fld.SummaryVariation = 4;
				else if("SubTotalPercentOfColumn".equals(tmp)) fld.SummaryVariation = 5;
				else if("SubTotalPercentOfRow".equals(tmp)) fld.SummaryVariation = 6;
				else if("RunningAverage".equals(tmp)) fld.SummaryVariation = 7;
				else if("RunningCount".equals(tmp)) fld.SummaryVariation = 8;
				else if("RunningMax".equals(tmp)) fld.SummaryVariation = 9;
				else if("RunningMin".equals(tmp)) fld.SummaryVariation = 10;
				else if("RunningProduct".equals(tmp)) fld.SummaryVariation = 11;
				else if("RunningSum".equals(tmp)) fld.SummaryVariation = 12;
				else if("FirstPeriod".equals(tmp)) fld.SummaryVariation = 15;
				else if("LastPeriod".equals(tmp)) fld.SummaryVariation = 16;
				else if("PeriodIncrease".equals(tmp)) fld.SummaryVariation = 17;
				else if("PeriodIncreaseRate".equals(tmp)) fld.SummaryVariation = 18;
				else fld.SummaryVariation = 0;
				
				fld.SummaryBaseFieldKey=""+ele.getAttribute("SummaryBaseFieldKey");
				tmp=ele.getAttribute("TotalSummaryType");
				if("None".equals(tmp)) fld.TotalSummaryType = 0;
				else if("SumOfChild".equals(tmp)) fld.TotalSummaryType = 1;
				else if("MinOfChild".equals(tmp)) fld.TotalSummaryType = 2;
				else if("MaxOfChild".equals(tmp)) fld.TotalSummaryType = 3;
				else if("AverageOfChild".equals(tmp)) fld.TotalSummaryType = 4;
				else if("CountOfChild".equals(tmp)) fld.TotalSummaryType = 5;
				else fld.TotalSummaryType = 0;
				
				// A missing VisibleSubTotal gives false here, while the JSON path defaults it to
				// true.
				fld.VisibleSubTotal="true".equals((""+ele.getAttribute("VisibleSubTotal")).toLowerCase());
				fld.Unit=Utility.ParseToDouble(ele.getAttribute("Unit"),1.0);
				tmp=ele.getAttribute("GroupByType");
				if("Auto".equals(tmp)) fld.GroupByType = 0;
				else if("Sum".equals(tmp)) fld.GroupByType = 1;
				else if("Count".equals(tmp)) fld.GroupByType = 2;
				else if("Max".equals(tmp)) fld.GroupByType = 3;
				else if("Min".equals(tmp)) fld.GroupByType = 4;
				else if("Average".equals(tmp)) fld.GroupByType = 5;
				else if("DistinctCount".equals(tmp)) fld.GroupByType = 6;
				else if("None".equals(tmp)) fld.GroupByType = 7;
				else if("AlwaysGroupBy".equals(tmp)) fld.GroupByType = 8;
				else fld.GroupByType = 0;
				
				tmp=ele.getAttribute("SortType");
				if("None".equals(tmp)) fld.SortType = 0;
				else if("Asc".equals(tmp)) fld.SortType = 1;
				else if("Desc".equals(tmp)) fld.SortType = 2;
				else if("Custom".equals(tmp)) fld.SortType = 3;
				else if("MeasureAsc".equals(tmp)) fld.SortType = 4;
				else if("MeasureDesc".equals(tmp)) fld.SortType = 5;
				else fld.SortType = 0;
				
				fld.MeasureSortField=""+ele.getAttribute("MeasureSortField");
				fld.InDimensions=""+ele.getAttribute("InDimensions");
				fld.ToolTipField=""+ele.getAttribute("ToolTipField");
				fld.SortBaseFieldKey=""+ele.getAttribute("SortBaseField");
				fld.Width = Utility.ToDouble(ele.getAttribute("Width"),Double.NaN);
				fld.HeaderAlignment=ele.getAttribute("HeaderTextAlign");
				// A justify header alignment becomes left, and a justify data alignment becomes
				// right; other values pass through unchanged, including an empty string when the
				// attribute is missing.
				if(Utility.StringEquals(fld.HeaderAlignment,"justify",true)) fld.HeaderAlignment="left";
				fld.DataAlignment=ele.getAttribute("TextAlign");
				if(Utility.StringEquals(fld.DataAlignment,"justify",true)) fld.DataAlignment="right";
				fld.setFormat(ele.getAttribute("Format")); 
				fld.HeaderCellStyle = ele.getAttribute("HeaderCellStyle");
				fld.HeaderTotalCellStyle = ele.getAttribute("HeaderTotalCellStyle");
				fld.DataCellStyle = ele.getAttribute("DataCellStyle");
				fld.DataTotalCellStyle = ele.getAttribute("DataTotalCellStyle");
				fld.DataGrandTotalCellStyle = ele.getAttribute("DataGrandTotalCellStyle");
				
				parseFieldDetail(node,fld);
				mDocument.Fields.Add(fld);
			}
		}
		
		node=null;nodes=null;ele=null;fld=null;	
	}
	
	//parse Source field information
	private void parseFieldDetail(Node parent, OlapField fld) {
		NodeList nodes = parent.getChildNodes();
		Node node = null;
		Node cdataSection;
		Element ele=null;
		String tmp="";
		CharacterData cd;
		int len=nodes.getLength();
		for(int i=0;i<len;i++) {
			node=nodes.item(i);
			String nodeName = node.getNodeName();
			if("CustomSortList".equals(nodeName)) {
				fld.CustomSortList=new Vector<String>();
				parseCustomSortList(node,fld);
				continue;
			}else if("Formula".equals(nodeName)) {
				for (cdataSection = node.getFirstChild();cdataSection !=null; cdataSection = cdataSection.getNextSibling()) {
			        if(cdataSection.getNodeType()== Node.CDATA_SECTION_NODE) {
			    		cd = (CharacterData)cdataSection;
				        fld.Formula=cd.getData();
				        break;
			        }
			    }
				continue;
			}else if("Formula2".equals(nodeName)) {
				for (cdataSection = node.getFirstChild();cdataSection !=null; cdataSection = cdataSection.getNextSibling()) {
			        if(cdataSection.getNodeType()== Node.CDATA_SECTION_NODE) {
			    		cd = (CharacterData)cdataSection;
				        fld.Formula2=cd.getData();
				        break;
			        }
			    }
				continue;
			}else if("DimensionGroupInfo".equals(nodeName)) {
				fld.DimensionGroupInfo = new DimensionGroupInfo();
				parseDimensionGroupInfo(node,fld);
			}else if("CustomDimensionList".equals(nodeName)) {
				fld.CustomDimensionList = new KeyValueCollection();
				parseCustomDimensionList(node,fld);
			}else if("FilterInfo".equals(nodeName)){
				ele=(Element)node;
				fld.FilterInfo=new OlapFilter();
				tmp=ele.getAttribute("FilterType");
				// Filter type words are compared lower-cased, so NotIn and notin both give 1;
				// unknown types fall back to 0, the in filter.
				if("in".equals(tmp.toLowerCase())) fld.FilterInfo.FilterType = 0 ;
				else if("notin".equals(tmp.toLowerCase())) fld.FilterInfo.FilterType = 1 ;
				else if("like".equals(tmp.toLowerCase())) fld.FilterInfo.FilterType = 2 ;
				else if("notlike".equals(tmp.toLowerCase())) fld.FilterInfo.FilterType = 3 ;
				else if("between".equals(tmp.toLowerCase())) fld.FilterInfo.FilterType = 4 ;
				else if("startwith".equals(tmp.toLowerCase())) fld.FilterInfo.FilterType = 5 ;
				else if("endwith".equals(tmp.toLowerCase())) fld.FilterInfo.FilterType = 6 ;
				else fld.FilterInfo.FilterType = 0 ;
				tmp=ele.getAttribute("FilterKind");
				// Unlike the other mappings, an unknown or missing FilterKind defaults to 1
				// (Measure), not 0.
				if("Measure".equals(tmp)) fld.FilterInfo.FilterKind = 1 ;
				else if("Dimension".equals(tmp)) fld.FilterInfo.FilterKind = 0 ;
				else fld.FilterInfo.FilterKind = 1 ;
				tmp=ele.getAttribute("MeasureFilterTypeA");
				if("Equals".equals(tmp)) fld.FilterInfo.MeasureFilterTypeA = 0 ;
				else if("Greater".equals(tmp)) fld.FilterInfo.MeasureFilterTypeA = 1 ;
				else if("GreaterOrEquals".equals(tmp)) fld.FilterInfo.MeasureFilterTypeA = 2 ;
				else if("Less".equals(tmp)) fld.FilterInfo.MeasureFilterTypeA = 3 ;
				else if("LessOrEquals".equals(tmp)) fld.FilterInfo.MeasureFilterTypeA = 4 ;
				else if("NotEquals".equals(tmp)) fld.FilterInfo.MeasureFilterTypeA = 5 ;
				else fld.FilterInfo.MeasureFilterTypeA = 0 ;
				tmp=ele.getAttribute("MeasureFilterTypeB");
				if("Equals".equals(tmp)) fld.FilterInfo.MeasureFilterTypeB = 0 ;
				else if("Greater".equals(tmp)) fld.FilterInfo.MeasureFilterTypeB = 1 ;
				else if("GreaterOrEquals".equals(tmp)) fld.FilterInfo.MeasureFilterTypeB = 2 ;
				else if("Less".equals(tmp)) fld.FilterInfo.MeasureFilterTypeB = 3 ;
				else if("LessOrEquals".equals(tmp)) fld.FilterInfo.MeasureFilterTypeB = 4 ;
				else if("NotEquals".equals(tmp)) fld.FilterInfo.MeasureFilterTypeB = 5 ;
				else fld.FilterInfo.MeasureFilterTypeB = 0 ;
				tmp=ele.getAttribute("MeasureAndOrOperator");
				// Or maps to 1 and And to 2, so the codes are not in the order the words appear
				// here.
				if("None".equals(tmp)) fld.FilterInfo.MeasureAndOrOperator = 0 ;
				else if("And".equals(tmp)) fld.FilterInfo.MeasureAndOrOperator = 2 ;
				else if("Or".equals(tmp)) fld.FilterInfo.MeasureAndOrOperator = 1 ;
				else fld.FilterInfo.MeasureAndOrOperator = 0 ;
				
				fld.FilterInfo.HasMeasureFilter="true".equals(new StringBuilder().append(ele.getAttribute("HasMeasureFilter")).toString().toLowerCase());
				fld.FilterInfo.MeasureFilterValueA=Utility.ParseToDouble(ele.getAttribute("MeasureFilterValueA"),Double.NaN);
				fld.FilterInfo.MeasureFilterValueB=Utility.ParseToDouble(ele.getAttribute("MeasureFilterValueB"),Double.NaN);
				parseFilterValues(node,fld);
			}else if("HierarchyInfo".equals(nodeName)) {
				ele=(Element)node;
				fld.HierarchyGroupInfo= new HierarchyGroupInfo();
				fld.HierarchyGroupInfo.CurrentIndex=Utility.ParseToInteger(ele.getAttribute("Current"),0);
				parseHierarchyGroup(node,fld);
			}
		}
		node=null;nodes =null;		
	}
	
	//parse field.CustomSortList Items
	private void parseCustomSortList(Node parent, OlapField field) {
		NodeList nodes = parent.getChildNodes();
		Node node = null;
		Element ele=null;
		String value="";
		int len=nodes.getLength();
		for(int i=0;i<len;i++){
			node = nodes.item(i);
			if("Value".equals(node.getNodeName())){
				ele=(Element)node;
				value = ele.getTextContent();
				
				field.CustomSortList.add(value);
			}
		}
		ele=null;node=null;nodes=null;
	}

	//parse Field.DimensionGroupInfo item include fields Items for Report DataSource Field
	private void parseDimensionGroupInfo(Node parent, OlapField field) {
		NodeList nodes = parent.getChildNodes();
		Node node = null;
		Element ele=null;
		field.DimensionGroupInfo.Field= ""+((Element)parent).getAttribute("Field");
		field.DimensionGroupInfo.GroupItems=new KeyValueCollection();
		int len=nodes.getLength();
		for(int i=0;i<len;i++){
			node = nodes.item(i);
			if("Item".equals(node.getNodeName())){
				ele=(Element)node;
				String key=""+ele.getAttribute("Name");
				DimensionGroupItem item=new DimensionGroupItem(key,key);
				key=""+ele.getAttribute("Type");
				if("Others".equals(key)) item.ItemType=1;
				else if("All".equals(key)) item.ItemType=2;
				else item.ItemType=0;
				item.Entries = new KeyValueCollection();
				parseDimensionGroupEntries(node,item);
				field.DimensionGroupInfo.GroupItems.Add(item);
			}
		}
		ele=null;node=null;nodes=null;		
	}
	
	//parse Items of DimensionGroup entries
	private void parseDimensionGroupEntries(Node parent,DimensionGroupItem item) {
		NodeList nodes = parent.getChildNodes();
		Node node = null;
		Element ele=null;
		int len=nodes.getLength();
		for(int i=0;i<len;i++){
			node = nodes.item(i);
			if("Value".equals(node.getNodeName())){
				ele=(Element)node;
				String value = ele.getTextContent();
				item.Entries.Add(value);
			}
		}
		ele=null;node=null;nodes=null;		
	}
	
	//parse Field CustomDimensionList Item to olapCustomDimensionList
	private void parseCustomDimensionList(Node parent, OlapField field) {
		NodeList nodes = parent.getChildNodes();
		Node node = null;
		Element ele=null;
		int len=nodes.getLength();
		for(int i=0;i<len;i++){
			node = nodes.item(i);
			if ("Item".equals(node.getNodeName())) {
				ele=(Element)node;
				String key=""+ele.getAttribute("Key");
				String name=""+ele.getAttribute("Name");
				OlapCustomDimension dim=new OlapCustomDimension(key,name);
				dim.DisplayBlankEntry="true".equals(new StringBuilder().append(ele.getAttribute("DisplayBlankEntry")).toString().toLowerCase());
				dim.DataCellStyleKey=""+ele.getAttribute("DataCellStyleKey");
				dim.HeaderCellStyleKey=""+ele.getAttribute("HeaderCellStyleKey");
				dim.Formula=""; dim.DataCellFormula="";
				if(node.hasChildNodes()){
					parseCustomDimensionFormula(node,dim);
				}
				field.CustomDimensionList.Add(dim);
			}
		}
		ele=null;node=null;nodes=null;	
	}
	
	//parse Fields/Item/Formula item to OlapCustomDimension
	private void parseCustomDimensionFormula(Node parent,OlapCustomDimension dim) {
		NodeList nodes=parent.getChildNodes();
		Node node=null;
		int len=nodes.getLength();
		for (int i = 0;i<len;i++) {
			node=nodes.item(i);
			if("Formula".equals(node.getNodeName())) {
				if ( node.hasChildNodes()) dim.Formula=node.getFirstChild().getNodeValue();
			}
			if("DataCellFormula".equals(node.getNodeName())) {
				if ( node.hasChildNodes()) dim.DataCellFormula=node.getFirstChild().getNodeValue();
			}
			
		}//end for
		node=null;nodes=null;	
	}
	
	//parse Fields/Item/FilterInfo to Filter Values
	private void parseFilterValues(Node parent, OlapField field) {
		NodeList nodes = parent.getChildNodes();
		Node node = null;
		int len=nodes.getLength();
		for(int i=0;i<len;i++){
			node = nodes.item(i);
			if("Value".equals(node.getNodeName())){
				String value=((Element)node).getTextContent();
				field.FilterInfo.Add(value);
			}
		}
		node=null;nodes=null;	
	}
	
	//parse Fields/Item/HierarchyGroup to HierarchyGroupInfos
	private void parseHierarchyGroup(Node parent, OlapField field) {
		NodeList nodes = parent.getChildNodes();
		Node node = null;
		Element ele=null;
		int len=nodes.getLength();
		for(int i=0;i<len;i++){
			node = nodes.item(i);
			if ("Child".equals(node.getNodeName())) {
				ele=(Element)node;
				String key=""+ele.getAttribute("Key");
				String fld=""+ele.getAttribute("Field");
				HierarchyGroupChild child=new HierarchyGroupChild();
				child.SelectKey=key;child.FieldKey=fld;
				field.HierarchyGroupInfo.Childrens.addElement(child);
			}else if ("Filter".equals(node.getNodeName())) {
				ele=(Element)node;
				String key=""+ele.getAttribute("Path");
				 if(!Utility.IsNullOrEmpty(key)) {
					String[] paths=key.split("_@@_");
					if(paths.length>0) {
						Vector<String> filter=new Vector<String>();
						for(int x=0;x<paths.length;x++) filter.addElement(paths[x]);
						field.HierarchyGroupInfo.Filter.addElement(filter);
					}
				}
			}
		}
		ele=null;node=null;nodes=null;		
	}

	//parse Document Hidden Path
	private void parseHiddenPaths(Node parent) {
		NodeList nodes = parent.getChildNodes();
		Node node = null;
		Element ele=null;
		String tmp="";
		int len=nodes.getLength();
		for(int i=0;i<len;i++){
			node = nodes.item(i);
			if("Path".equals(node.getNodeName())){
				ele=(Element)node;
				tmp=""+ele.getAttribute("Value");
				if(!Utility.IsNullOrEmpty(tmp,true)) mDocument.HiddenPaths.Add(tmp);
			}
		}
		node=null;nodes=null;	
	}
	
	//parse Document Multi Header rows
	private void parseMultiHeaders(Node parent) {
		NodeList nodes = parent.getChildNodes();
		Node node = null;
		Element ele=null;
		NodeList cols=null;
		Node col=null;
		Vector<MultiHeaderCell> multiRows=null;
		MultiHeaderCell cell=null;
		
		int len=nodes.getLength();
		for(int i=0;i<len;i++){
			node = nodes.item(i);
			if("Row".equals(node.getNodeName())){
				multiRows =new Vector<MultiHeaderCell>();
				cols=node.getChildNodes();
				for(int j=0,clen=cols.getLength();j<clen;j++) {
					col=cols.item(j);
					if("Col".equals(col.getNodeName())) {
						ele=(Element)col;
						cell=new MultiHeaderCell();
						cell.RowSpan	= Integer.parseInt(ele.getAttribute("RowSpan"));
						cell.ColSpan	= Integer.parseInt(ele.getAttribute("ColSpan"));
						cell.Text 		= ele.getAttribute("Text");
						cell.HAlign 	= ele.getAttribute("HAlign");
						cell.RowIdx	= -1; cell.ColIdx = -1;
						try {cell.RowIdx = Integer.parseInt(ele.getAttribute("Row"));}catch(Exception e) {}
						try{cell.ColIdx = Integer.parseInt(ele.getAttribute("Col"));}catch(Exception e) {}
						multiRows.add(cell);
					}
				}
				// Rows are added in document order, with cells in each row also in document order.
				mDocument.MultiHeaderLayout.AddRow(multiRows);
			}
		}
		cell=null;multiRows=null;col=null;cols=null;node=null;nodes=null;	ele=null;
	}

}
