/*
 * Holds one OLAP data source definition (id, name, connection, SQL text and query parameters),
 * filled either from a JSON command through ParseJson or from an XML Data node through Parse, and
 * turns it into request XML and hash keys. A parse must run first, because it sets mOriginalSql,
 * which hashing and the DBType 53 request XML read even after BindingSQL rewrites SqlText. The
 * owning OlapDocument is shared state: its OlapCommand flags choose between plain SqlText and
 * HybridSQLHelper output in getExecuteSQL, getCommandHash and the cache XML. getQueryXml is the
 * entry point that picks among the cache, plain and parameter-carrying XML forms, and
 * getStringHashValue turns normalised SQL plus parameters into a hash string.
 */
package com.gallarel.olap.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gallarel.olap.IDisposable;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.exception.FieldNotFoundException;
import com.gallarel.olap.exception.NotAvaliableException;

import java.io.StringWriter;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataSourceModel implements IDisposable
{
	
	
	/**
	 * Filled from the Id attribute or JSON key, and written XML-escaped as the Id attribute of the
	 * plain request XML.
	 */
	public String Code;
	public String Name;
	public String Type;
	
	
	public boolean UseCache;
	public boolean UseMeta;
	
	/**
	 * Goes first into every hash input, so the same SQL on two connections hashes differently.
	 */
	public String ConnectionCode;
	
	/**
	 * Current SQL text: parsing sets it, a non-empty sql argument to the parsers replaces it, and
	 * BindingSQL may later rewrite it.
	 */
	public String SqlText;
	/**
	 * Snapshot of SqlText taken at the end of parsing, after any override; getSQLCommandHash and
	 * getNormalQueryXmlExtend read it, so BindingSQL does not change their output.
	 */
	private String mOriginalSql;
	
	public String HybridSqlText;
	
	/**
	 * Holds QueryParam entries; every parse replaces it with a new collection, and Dispose
	 * disposes it.
	 */
	public KeyValueCollection Params;
	/**
	 * Owning document, handed to SQLHelper and HybridSQLHelper; its OlapCommand flags decide how
	 * the SQL is produced.
	 */
	private OlapDocument Document;
	public int DBType;
	
	
	/**
	 * Fields stay unset until Parse or ParseJson runs.
	 */
	public DataSourceModel(OlapDocument doc)
	{
		Document = doc;
	}
	
	/**
	 * Params is disposed before it is dropped; after this, any call that reaches Document, such as
	 * getUseHybrid, fails with a NullPointerException.
	 */
	public void Dispose()
	{
		if(Params != null)
		{
			Params.Dispose();
			Params = null;
		}
		Document = null;
		Code = null;
		Name = null;
		Type = null;
		ConnectionCode = null;
		SqlText = null;
		
	}
	
	/**
	 * Reads each element of the Datas array into the same fields, so with several elements the
	 * last one wins, and an empty array leaves the model unchanged. Type is always set to empty
	 * here, and missing keys take the defaults passed to the Utility converters. Any exception is
	 * logged and rethrown.
	 */
	public void ParseJson(JsonObject cmd, String sql) throws Exception{
		JsonObject jObject = null;
		JsonArray paramArray = null;
		JsonArray valueArray = null;
		
		JsonArray datas = null;
		JsonObject dataItem = null;
		try
		{
			datas = cmd.get("Datas").getAsJsonArray();
			
			for(JsonElement data : datas){
				dataItem = data.getAsJsonObject();
				
				this.Code = Utility.JsonToString(dataItem.get("Id"), "");
				this.Name = Utility.JsonToString(dataItem.get("Name"), "");
				this.Type = "";
				this.UseCache = Utility.JsonToBoolean(dataItem.get("UseCache"), false);
				this.UseMeta = Utility.JsonToBoolean(dataItem.get("UseMeta"), false);
				this.ConnectionCode = Utility.JsonToString(dataItem.get("ConnectionCode"), "");
				this.SqlText = Utility.JsonToString(dataItem.get("SQL"), "");
				// A fresh collection is made for each element, so parameters read from earlier
				// elements are discarded.
				this.Params = new KeyValueCollection();
				if(dataItem.has("Params")){
					paramArray = dataItem.get("Params").getAsJsonArray();
					
					for(JsonElement p : paramArray){
						jObject = p.getAsJsonObject();
						// ParamType defaults to 1 when absent, and Values is filled only when a
						// Values array is present.
						QueryParam qp = new QueryParam(
								Utility.JsonToString(jObject.get("Name"), ""),
								Utility.JsonToInteger(jObject.get("ParamType") ,1));
						if(jObject.has("Values")){
							valueArray = jObject.get("Values").getAsJsonArray();
							for(JsonElement a : valueArray){
								qp.Values.add(Utility.JsonToString(a, ""));
								
							}
						}
						
						this.Params.Add(qp);
					}
				}
				// A non-empty sql argument overrides the payload SQL; mOriginalSql is taken after
				// this step, so it records the override.
				if(!Utility.IsNullOrEmpty(sql))
				{
					SqlText = sql;
				}
				this.mOriginalSql = this.SqlText;
			}
		}
		catch (Exception ex)
		{
			LogManager.WriteLog("DataSourceModel.Parse(Exception)", ex);
			throw ex;
		}
	}

	/**
	 * Reads the attributes of an XML Data element; DOM returns an empty string for a missing
	 * attribute. A node that is not an Element fails the casts, and every exception is logged and
	 * rethrown.
	 */
	public void Parse(Node dataNode, String sql) throws Exception
	{
		try
		{
			this.Code = ((Element)dataNode).getAttribute("Id");
			this.Name = ((Element)dataNode).getAttribute("Name");
			this.Type = ((Element)dataNode).getAttribute("Type");
			
			String temp = ((Element)dataNode).getAttribute("UseCache");
			// Caching is on only when the attribute matches "true" through StringEquals; an empty
			// or other value gives false.
			if(Utility.StringEquals(temp, "true", true))
			{
				this.UseCache = true;
			}
			else
			{
				this.UseCache = false;
			}
			temp = ((Element)dataNode).getAttribute("UseMeta");
			if(Utility.StringEquals(temp, "true", true))
			{
				this.UseMeta = true;
			}
			else
			{
				this.UseMeta = false;
			}
			
			this.ConnectionCode = ((Element)dataNode).getAttribute("ConnectionCode");
			this.Params = new KeyValueCollection();
			
			NodeList nodes = dataNode.getChildNodes();
			Node node = null;
			Node child = null;
			int len = nodes.getLength();
			for(int i=0; i<len; i++)
			{
				node = nodes.item(i);
				
				// Only the first CDATA child of SQL is used; a SQL element that holds only plain
				// text leaves SqlText as it was.
				if("SQL".equals(node.getNodeName()))
				{
					for(child = node.getFirstChild(); child != null; child = child.getNextSibling())
					{
						if(child.getNodeType() == Node.CDATA_SECTION_NODE)
						{
							CharacterData cd = (CharacterData) child;
							this.SqlText = cd.getData();
							break;
						}
					}
				}
				else if("Params".equals(node.getNodeName()))
				{
					if(node.hasChildNodes())
					{
						NodeList subNodes = node.getChildNodes();
						int subLen = subNodes.getLength();
						for(int j=0; j<subLen; j++)
						{
							child = subNodes.item(j);
							// A Param whose Key comes out empty after construction is not added.
							if("Param".equals(child.getNodeName()))
							{
								QueryParam qp = new QueryParam(child);
								if(!Utility.IsNullOrEmpty(qp.Key))
								{
									this.Params.Add(qp);
								}
							}
						}
					}
				}
			}
			node = null;
			nodes = null;
			
			if(!Utility.IsNullOrEmpty(sql))
			{
				this.SqlText = sql;
			}
			this.mOriginalSql = this.SqlText;
		}
		catch (Exception ex)
		{
			LogManager.WriteLog("DataSourceModel.Parse(Exception)", ex);
			throw ex;
		}
	}
	
	/**
	 * Replaces SqlText with the bound SQL that SQLHelper builds for the document; mOriginalSql
	 * keeps the parsed text.
	 */
	public void BindingSQL()
	{
		this.SqlText = SQLHelper.getBindingSQL(this.Document);
	}
	
	public boolean getUseHybrid()
	{
		return Document.OlapCommand.UseHybrid;
	}
	
	public boolean getCacheUsed()
	{
		return UseCache;
	}

	/**
	 * Memo for getSQLCommandHash; once it is set, later changes to the SQL or parameters no longer
	 * change the returned value.
	 */
	private String _SQLCommandHash = null;
	private String _CommandHashValue = null;
	/**
	 * Hashes mOriginalSql under the header "DS" and computes the value once per instance.
	 */
	public String getSQLCommandHash() throws NotAvaliableException, FieldNotFoundException
	{
		if(this._SQLCommandHash != null)
		{
			return this._SQLCommandHash;
		}
		
		this._SQLCommandHash = getStringHashValue("DS",this.mOriginalSql);
			
		return this._SQLCommandHash;
	}
	

	/**
	 * Hashes the SQL the document will actually run, under header "MD": the hybrid cache SQL when
	 * hybrid is on, hybrid SQL for export commands, otherwise SqlText.
	 */
	public String getCommandHash() throws NotAvaliableException,FieldNotFoundException
	{
		if(this._CommandHashValue != null)
		{
			return this._CommandHashValue;
		}
		
		String sqlCommand = "";
		if(this.getUseHybrid())
		{
			HybridSQLHelper helper = new HybridSQLHelper(this.Document);
			sqlCommand = helper.getHybridSQLForCache();
		}
		else if(this.Document.OlapCommand.IsDataExportCommand())
		{
			HybridSQLHelper helper = new HybridSQLHelper(this.Document);
			sqlCommand = helper.getHybridSQL();
		}
		else
		{
			sqlCommand = this.SqlText;
		}
		return getStringHashValue("MD",sqlCommand);
	}
	
	
	// Hashes the SQL after dropping comments and unquoted whitespace and lowercasing unquoted text
	public String getStringHashValue(String header,String sql) throws NotAvaliableException, FieldNotFoundException
	{
		if(this._CommandHashValue != null)
		{
			return this._CommandHashValue;
		}
		
		StringBuffer buffer = new StringBuffer();
		String result;
		
		try
		{
	
			// Input is ConnectionCode, then the normalised SQL, then the parameters; a null
			// ConnectionCode appends the text null. Example: ConnectionCode C1 with SELECT  a --
			// x, a newline, then FROM 'T b' gives C1selectafromT b, because keywords are
			// lowercased, the comment and unquoted spaces are dropped, the quote marks are not
			// kept, and the quoted text keeps its case and space.
			buffer.append("" + this.ConnectionCode);
			char[] arrayText = sql.toCharArray();
			
			// startQuot tracks single quotes and startQuot2 double quotes; a quote of one kind
			// inside the other kind is kept as text and does not toggle.
			boolean startQuot = false;
			boolean startQuot2 = false;
			boolean startLineComment = false;
			boolean startMultiLineComment = false;
			int i;
			for(i=0; i<arrayText.length; i++)
			{
				// Inside a line comment every character is skipped up to a carriage return or line
				// feed, and that character is dropped too.
				if(startLineComment)
				{
					switch(arrayText[i])
					{
						case '\r':
						case '\n':
							startLineComment = false;
							break;
					}
				}
				else if(startMultiLineComment)
				{
					switch(arrayText[i])
					{
					case '*':
						if(i+1 < arrayText.length)
						{
							if(arrayText[i+1]=='/')
							{
								startMultiLineComment = false;
							}
						}
						break;
					}
				}
				else
				{
					switch(arrayText[i])
					{
						case '\'':
							if(!startQuot2)
							{
								startQuot = !startQuot;
							}
							else
							{
								buffer.append(arrayText[i]);
							}
							break;
						case '"':
							if(!startQuot)
							{
								startQuot2 = !startQuot2;
							}
							else
							{
								buffer.append(arrayText[i]);
							}
							break;
						// A lone minus is kept, while two in a row start a line comment, so a-b
						// stays a-b but a--b keeps only a.
						case '-':
							if(startQuot || startQuot2)
							{
								buffer.append(arrayText[i]);
							}
							else
							{
								if(i+1 < arrayText.length)
								{
									if(arrayText[i+1]=='-')
									{
										startLineComment = true;
									}
									else
									{
										buffer.append(arrayText[i]);
									}
								}
								else
								{
									buffer.append(arrayText[i]);
								}
							}
							break;
						// A slash followed by an asterisk opens a block comment; any other slash,
						// as in a/b, is kept.
						case '/':
							if(startQuot || startQuot2 || startLineComment)
							{
								buffer.append(arrayText[i]);
							}
							else
							{
								if(i+1 < arrayText.length)
								{
									if(arrayText[i+1]=='*')
									{
										startMultiLineComment = true;
									}
									else
									{
										buffer.append(arrayText[i]);
									}
								}
								else
								{
									buffer.append(arrayText[i]);
								}
							}
							break;
						// Whitespace outside quotes is removed entirely, so a b and ab hash alike.
						case '\t':
						case '\r':
						case '\n':
						case ' ':
							if(startQuot || startQuot2)
							{
								buffer.append(arrayText[i]);
							}
							break;
						default:
							if(startQuot || startQuot2)
							{
								buffer.append(arrayText[i]);
							}
							else
							{
								buffer.append((arrayText[i]+"").toLowerCase());
							}
							break;
					}
				}
			}
			// Each parameter appends its Name, ParamType and Value in collection order, so
			// reordering parameters changes the hash; a null field appends the text null.
			if(this.Params != null)
			{
				i=0;
				int len = this.Params.Count();
				for(; i<len; i++)
				{
					QueryParam qp = (QueryParam)this.Params.get(i);
					buffer.append("" + qp.Name);
					buffer.append("" + qp.ParamType);
					buffer.append("" + qp.Value);
				}
			}
			// Utility.getCommandHash builds the final value from the header and the normalised
			// string, and an empty result counts as failure.
			result = Utility.getCommandHash(header, buffer.toString());
			
			if(Utility.IsNullOrEmpty(result))
			{
				throw new NotAvaliableException("SQL Command Hashing Error(Empty Result)");
			}
		}
		catch(Exception ex)
		{
			// Any failure, including a null sql that breaks toCharArray, comes out as
			// NotAvaliableException with the cause attached.
			throw new NotAvaliableException("SQL Command Hashing Error(unknown error)", ex);
		}
		buffer = null;
		return result;
	}
	/**
	 * Builds a CacheSQL document: BaseSQL holds SqlText as CDATA, HybridSQLHelper appends its own
	 * nodes to the root and reports whether the With form applies, and ExecuteInfo carries the
	 * report, mode, connection and user. Any failure is logged and returns an empty string.
	 */
	private String getCacheQueryXml(boolean update) throws FieldNotFoundException
	{
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			 // Rejects DOCTYPE declarations; a parser without this feature makes setFeature throw
			 // ParserConfigurationException, so the method returns an empty string.
			 docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			org.w3c.dom.Document doc = docBuilder.newDocument();
			
			Element root = doc.createElement("CacheSQL");
			doc.appendChild(root);
			
			Element BaseSQL = doc.createElement("BaseSQL"); 
			root.appendChild(BaseSQL);
			BaseSQL.appendChild(doc.createCDATASection(this.SqlText));

			HybridSQLHelper helper = new HybridSQLHelper(this.Document);
			boolean useWidh = helper.getHybridCachSQL(doc, root);
			
			Element ExecuteInfo = doc.createElement("ExecuteInfo"); 
			root.appendChild(ExecuteInfo);
			
			Attr attr = doc.createAttribute("ReportCode");
			attr.setValue("" + this.Document.getReportCode());
			ExecuteInfo.setAttributeNode(attr);
			
			// An update value of true marks the request as Update, and false marks it as Read.
			attr = doc.createAttribute("CacheInfo");
			if(update) attr.setValue("Update");
			else attr.setValue("Read");
			ExecuteInfo.setAttributeNode(attr);
			
			attr = doc.createAttribute("Type");
			if(useWidh) attr.setValue("With");
			else attr.setValue("Default");
			ExecuteInfo.setAttributeNode(attr);
			
			attr = doc.createAttribute("Connection");
			attr.setValue("" + this.ConnectionCode);
			ExecuteInfo.setAttributeNode(attr);
			
			attr = doc.createAttribute("User");
			attr.setValue("" + this.Document.getUserCode());
			ExecuteInfo.setAttributeNode(attr);
			
			// Paging is always off here: PageSize and CurrentPage are 0 and UsePage is False.
			attr = doc.createAttribute("PageSize");
			attr.setValue("0");
			ExecuteInfo.setAttributeNode(attr);
			
			attr = doc.createAttribute("CurrentPage");
			attr.setValue("0");
			ExecuteInfo.setAttributeNode(attr);
			
			attr = doc.createAttribute("UsePage");
			attr.setValue("False");
			ExecuteInfo.setAttributeNode(attr);
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			
			
			DOMSource source = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);
				
			return writer.getBuffer().toString();

		} 
		catch (ParserConfigurationException e) {
			LogManager.WriteLog("DataSourceModel.getCacheQueryXml(ParserConfigurationException)", e);
			return "";
		} 
		catch (TransformerException e) {
			LogManager.WriteLog("DataSourceModel.getCacheQueryXml(TransformerException)", e);
			return "";
		} 
		catch (Exception e) {
			LogManager.WriteLog("DataSourceModel.getCacheQueryXml(Exception)", e);
			return "";
		}
	}
	

	/**
	 * Chooses the SQL to send: hybrid SQL when the command uses hybrid, the branch below for
	 * CommandType 1 or export commands, otherwise SqlText unchanged.
	 */
	public String getExecuteSQL()
	{
		String sql = "";
		try
		{
			if(this.getUseHybrid())
			{
				HybridSQLHelper helper = new HybridSQLHelper(this.Document);
				sql = helper.getHybridSQL();
			}
			else if(this.Document.OlapCommand.CommandType == 1
					|| this.Document.OlapCommand.IsDataExportCommand())
			{
				// Procedure calls detected by SQLHelper.IsProcedure pass through unchanged, and
				// any other SQL goes through the hybrid builder.
				if(SQLHelper.IsProcedure(this.SqlText))
				{
					sql = this.SqlText;
				}
				else
				{
					HybridSQLHelper helper = new HybridSQLHelper(this.Document);
					sql = helper.getHybridSQL();
				}
			}
			else
			{
				sql = this.SqlText;
			}
		}
		catch(FieldNotFoundException e)
		{
			sql = "";
			LogManager.WriteLog("DataSourceModel.getExecuteSQL()", e);
		}
		return sql;
	}
	
	/**
	 * Cache mode takes priority over DBType. Otherwise DBType is read from Document.DataSource,
	 * and 53 selects the form that carries the original SQL and the parameter values.
	 */
	public String getQueryXml(boolean update) throws FieldNotFoundException
	{
		if(UseCache)
		{
			return getCacheQueryXml(update);
		}
		else
		{
			if(this.Document.DataSource.DBType==53)
				return getNormalQueryXmlExtend();
			else
				return getNormalQueryXml();
		}
	}

	/**
	 * Builds the request by string concatenation. Codes, names and the user are passed through
	 * Utility.getXmlEscape, the ReportCode is written as is, and the getExecuteSQL result goes
	 * inside CDATA next to an empty Params element. Any error is logged and returns an empty
	 * string.
	 */
	private String getNormalQueryXml() throws FieldNotFoundException
	{
		try
		{
			StringBuilder sb = new StringBuilder(4000);
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("\r\n<Document>");
			sb.append("\r\n<ReportInfo ");
			sb.append(" ReportCode=\"" + Document.getReportCode()+ "\" ");
			sb.append(" UserCode=\"" + Utility.getXmlEscape(Document.getUserCode())+"\"");
			sb.append(" />");
			sb.append("\r\n<DataSources>");
			sb.append("\r\n<Data");
			sb.append(" Id=\"" + Utility.getXmlEscape(Code) +"\"");
			sb.append(" Name=\"" + Utility.getXmlEscape(Name) +"\"");
			sb.append(" Type=\"" + Utility.getXmlEscape(Type) +"\"");
			sb.append(" UseCache=\"" + (UseCache ? "True" : "False")+"\"");
			sb.append(" UseMeta=\"" + (UseMeta ? "True" : "False")+"\"");
			sb.append(" UseHybrid=\"" + (getUseHybrid() ? "True" : "False")+"\"");
			sb.append(" ConnectionCode=\"" + Utility.getXmlEscape(ConnectionCode)+"\"");
			sb.append(" >");
			sb.append("\r\n<SQL><![CDATA[");
			sb.append(getExecuteSQL());
			sb.append("]]></SQL>");
			sb.append("\r\n<Params />");
			sb.append("\r\n</Data>");
			sb.append("\r\n</DataSources>");
			sb.append("\r\n</Document>");
			return sb.toString();
		} catch (Exception e)
		{
			LogManager.WriteLog("DataSourceModel.getQueryXml(Exception)", e);
			return "";
		}

	}
	
	
	
	/**
	 * Same layout as getNormalQueryXml, except that the SQL is mOriginalSql and Params lists
	 * Document.DataSource.Params with each value in its own Value element.
	 */
	private String getNormalQueryXmlExtend() throws FieldNotFoundException
	{
		try
		{
			StringBuilder sb = new StringBuilder(4000);
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("\r\n<Document>");
			sb.append("\r\n<ReportInfo ");
			sb.append(" ReportCode=\"" + Document.getReportCode()+ "\"  ");
			sb.append(" UserCode=\"" + Utility.getXmlEscape(Document.getUserCode())+"\"");
			sb.append("  />");
			sb.append("\r\n<DataSources>");
			sb.append("\r\n<Data");
			sb.append(" Id=\"" + Utility.getXmlEscape(Code) +"\"");
			sb.append(" Name=\"" + Utility.getXmlEscape(Name) +"\"");
			sb.append(" Type=\"" + Utility.getXmlEscape(Type) +"\"");
			sb.append(" UseCache=\"" + (UseCache ? "True" : "False")+"\"");
			sb.append(" UseMeta=\"" + (UseMeta ? "True" : "False")+"\"");
			sb.append(" UseHybrid=\"" + (getUseHybrid() ? "True" : "False")+"\"");
			sb.append(" ConnectionCode=\"" + Utility.getXmlEscape(ConnectionCode)+"\"");
			sb.append(" >");
			sb.append("\r\n<SQL><![CDATA[");
			sb.append(this.mOriginalSql);
			sb.append("]]></SQL>");
			sb.append("\r\n<Params>");
			KeyValueCollection params = Document.DataSource.Params;
			QueryParam p;
			
			String dataType = "";
			
			Vector<String> vals;
			for(int i=0;i<params.Count();i++){
				p = (QueryParam)params.get(i);
				
				// ParamType 0 is written as Numeric, and every other value, including the parse
				// default 1, as String.
				if(p.ParamType == 0){
					dataType = "Numeric";
				}else{
					dataType = "String";
				}
				
				sb.append("\r\n<Param Name=\"" + Utility.getXmlEscape(p.Name)+"\" ParamType=\""+dataType+"\" >");
				vals = p.Values;
				for(int j=0;j< vals.size();j++){
					sb.append("\r\n<Value>" + Utility.getXmlEscape(vals.get(j)) + "</Value>");
				}
				sb.append("\r\n</Param>");
				
			}
			
			sb.append("\r\n</Params>");
			sb.append("\r\n</Data>");
			sb.append("\r\n</DataSources>");
			sb.append("\r\n</Document>");
			return sb.toString();
		} catch (Exception e)
		{
			LogManager.WriteLog("DataSourceModel.getQueryXml(Exception)", e);
			return "";
		}

	}
	


	/**
	 * DOM-built form of the plain request. It has no UserCode attribute and is written without
	 * indentation, and the transformer escapes attribute values itself instead of using
	 * getXmlEscape.
	 */
	private String getNormalQueryXmlold() throws FieldNotFoundException
	{
		String result;
		try
		{
			DocumentBuilderFactory docFactory = null;
			DocumentBuilder docBuilder = null;
			org.w3c.dom.Document doc = null;
			docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.newDocument();
			
			Element rootElement = doc.createElement("Document");
			doc.appendChild(rootElement);

			Element reportInfo = doc.createElement("ReportInfo"); 
			rootElement.appendChild(reportInfo);
			Attr attr = doc.createAttribute("ReportCode");
			attr.setValue("" + this.Document.getReportCode());
			reportInfo.setAttributeNode(attr);

			Element dataSources = doc.createElement("DataSources");
			rootElement.appendChild(dataSources);
			
			Element data = doc.createElement("Data");
			dataSources.appendChild(data);
			attr = doc.createAttribute("Id");
			attr.setValue("" + this.Code);
			data.setAttributeNode(attr);
			
			attr = doc.createAttribute("Name");
			attr.setValue("" + this.Name);
			data.setAttributeNode(attr);
			
			attr = doc.createAttribute("Type");
			attr.setValue("" + this.Type);
			data.setAttributeNode(attr);
			
			attr = doc.createAttribute("UseCache");
			if(this.UseCache)
			{
				attr.setValue("True");
			}
			else
			{
				attr.setValue("False");
			}
			data.setAttributeNode(attr);
			
			attr = doc.createAttribute("UseMeta");
			if(this.UseMeta)
			{
				attr.setValue("True");
			}
			else
			{
				attr.setValue("False");
			}
			data.setAttributeNode(attr);

			attr = doc.createAttribute("UseHybrid");
			if(this.getUseHybrid())
			{
				attr.setValue("True");
			}
			else
			{
				attr.setValue("False");
			}
			data.setAttributeNode(attr);

			attr = doc.createAttribute("ConnectionCode");
			attr.setValue("" + this.ConnectionCode);
			data.setAttributeNode(attr);
			
			Element sql = doc.createElement("SQL");
			data.appendChild(sql);
			String sqlCommand = "";

			sqlCommand = getExecuteSQL();
			sql.appendChild(doc.createCDATASection(sqlCommand));
			
			Element params = doc.createElement("Params");
			data.appendChild(params);
	
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			DOMSource source = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult sresult = new StreamResult(writer);
			transformer.transform(source, sresult);
			
			result = writer.getBuffer().toString();
			
		} catch (ParserConfigurationException e) {
			LogManager.WriteLog("DataSourceModel.getQueryXml(ParserConfigurationException)", e);
			return "";
		} catch (TransformerException e) {
			LogManager.WriteLog("DataSourceModel.getQueryXml(TransformerException)", e);
			return "";
		} catch (Exception e) {
			LogManager.WriteLog("DataSourceModel.getQueryXml(Exception)", e);
			return "";
		}
		
		return result;
	}
}
