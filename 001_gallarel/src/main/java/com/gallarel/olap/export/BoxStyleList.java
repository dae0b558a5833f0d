/*
 * Holds a set of named box styles built from a JSON or XML description and looks them up by name.
 * Parse picks the format from the first non-blank character and hands the text to parseJson or
 * parseXML. Each reader puts a new collection in place before reading, so every parse starts from
 * empty. Each Style entry becomes a BoxStyleItem with background and font settings.
 * setDefaultFontStyle must be called before Parse for its values to reach the parsed styles.
 */
package com.gallarel.olap.export;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BoxStyleList {
	public BoxStyleList() {
		mStyleList = new KeyValueCollection();
	}

	/**
	 * Holds the parsed styles; each parse assigns a new collection rather than clearing this one.
	 */
	private KeyValueCollection mStyleList;

	/**
	 * Fallbacks used while parsing: the name replaces a Family of inherit, and in XML also an
	 * empty one; the size is used only by the XML reader, as the ToInteger fallback for Size.
	 */
	private String mDefaultFontName = "Arial";
	private int mDefaultFontSize = 11;

	/**
	 * 设置当Style里包含Font-Family: inherit;时所继承的值
	 * 
	 * @param fontName
	 * @param fontSize
	 */
	public void setDefaultFontStyle(String fontName, int fontSize) {
		mDefaultFontName = fontName;
		mDefaultFontSize = fontSize;
	}

	/**
	 * 获取指定Style
	 * 
	 * @param name Style Value
	 * @return
	 */
	public BoxStyleItem getStyle(String name) {
		// Direct key lookup comes first; otherwise a linear scan compares the name against both
		// each entry's Key and its Value, returning the first match, or null when nothing matches.
		if (mStyleList.ContainsKey(name)) {
			return (BoxStyleItem) mStyleList.get(name);
		} else {
			Iterator<KeyValueItem> itrList = mStyleList.getIterator();
			while (itrList.hasNext()) {
				KeyValueItem itm = itrList.next();
				if (Utility.StringEquals(itm.Key, name, true)) {
					return (BoxStyleItem) itm;
				} else if (Utility.StringEquals(itm.Value, name, true)) {
					return (BoxStyleItem) itm;
				}
			}

			return null;
		}
	}

	/**
	 * Multiplies by a fixed factor and rounds to nearest: 12 points gives 15.94, returned as 16.
	 */
	public static int ConvertPointToPixel(int point) {
		return (int)Math.round(point*1.3281472327365);
	}

	/**
	 * Divides by the same factor as ConvertPointToPixel: 16 pixels gives 12.05, returned as 12.
	 */
	public static int ConvertPixelToPoint(int pixel) {
		return (int)Math.round(pixel/1.3281472327365);
	}

	/**
	 * Parse BoxStyle
	 * 
	 * @param xmlOrJson
	 */
	public void Parse(String xmlOrJson) {
		// Trimming lets whitespace before a JSON brace still reach the JSON reader; any other
		// text, including an empty string, goes to the XML reader.
		xmlOrJson = xmlOrJson.trim();

		if (xmlOrJson.startsWith("{")) {
			parseJson(xmlOrJson);
		} else {
			parseXML(xmlOrJson);
		}
	}

	/**
	 * 解析Json格式的content Style
	 * 
	 * @param json
	 */
	private void parseJson(String json) {
		JsonElement itm = null;
		JsonObject oBoxStyle = null;
		JsonObject oStyle = null;
		JsonObject oNode = null;
		JsonArray arrayBoxStyle = null;
		BoxStyleItem style = null;

		try {
			// The reset happens inside try, so on malformed input the list keeps only the styles
			// added before the failure; the exception is logged, not thrown.
			mStyleList = new KeyValueCollection();

			JsonParser parser = new JsonParser();
			oBoxStyle = parser.parse(json).getAsJsonObject();
			if (oBoxStyle.has("Style")) {
				arrayBoxStyle = oBoxStyle.get("Style").getAsJsonArray();

				Iterator iterator = arrayBoxStyle.iterator();
				while (iterator.hasNext()) {
					itm = (JsonElement) iterator.next();
					// Null entries in the Style array are skipped instead of producing an empty
					// style.
					if (itm != null && !itm.isJsonNull()) {
						oStyle = itm.getAsJsonObject();
					} else {
						continue;
					}

					style = new BoxStyleItem(Utility.JsonToString(oStyle.get("Name"), ""),
							Utility.JsonToString(oStyle.get("StyleName"), ""));
					if (oStyle.has("Background")) {
						oNode = oStyle.get("Background").getAsJsonObject();
						if (oNode.has("ColorR") && oNode.has("ColorG") && oNode.has("ColorB") && oNode.has("ColorA")) {
							style.setBackgroundColor(Utility.ToInteger(Utility.JsonToString(oNode.get("ColorR")), 0),
									Utility.ToInteger(Utility.JsonToString(oNode.get("ColorG")), 0),
									Utility.ToInteger(Utility.JsonToString(oNode.get("ColorB")), 0),
									Utility.ToDouble(Utility.JsonToString(oNode.get("ColorA")), 0));
						}
					}
					if (oStyle.has("Font")) {
						oNode = oStyle.get("Font").getAsJsonObject();
						style.Bold = Utility.JsonToBoolean(oNode.get("Bold"), false);
						style.Italic = Utility.JsonToBoolean(oNode.get("Italic"), false);
						style.UnderLine = Utility.JsonToBoolean(oNode.get("UnderLine"), false);
						// A missing Size falls back to a fixed 11 here, not to mDefaultFontSize.
						style.FontSize = Utility.JsonToInteger(oNode.get("Size"), 11);
						style.HorizontalAlignment = Utility.JsonToString(oNode.get("HorizontalAlignment"), "");
						style.VerticalAlignment = Utility.JsonToString(oNode.get("VerticalAlignment"), "");
						// A vertical value of exactly middle is stored as center.
						if("middle".equals(style.VerticalAlignment)){
							style.VerticalAlignment="center";
						}
						style.FontFamily = Utility.JsonToString(oNode.get("Family"), "");
						// Only the exact value inherit is replaced by the default font name; an
						// empty Family stays empty.
						if("inherit".equals(style.FontFamily)){
							style.FontFamily = mDefaultFontName;
						}
						if (oNode.has("ColorR") && oNode.has("ColorG") && oNode.has("ColorB") && oNode.has("ColorA")) {
							style.setFontColor(Utility.ToInteger(Utility.JsonToString(oNode.get("ColorR")), 0),
									Utility.ToInteger(Utility.JsonToString(oNode.get("ColorG")), 0),
									Utility.ToInteger(Utility.JsonToString(oNode.get("ColorB")), 0),
									Utility.ToDouble(Utility.JsonToString(oNode.get("ColorA")), 0));
						}
					}
					mStyleList.Add(style);
				}
			}
		} catch (Exception ex) {
			LogManager.WriteLog("BoxStyleList.Parse()", ex);
		} finally {
			oBoxStyle = null;
			oStyle = null;
			oNode = null;
			arrayBoxStyle = null;
			style = null;
		}
	}

	/**
	 * 解析XML格式的content Style
	 * 
	 * @param xml
	 */
	private void parseXML(String xml) {
		DocumentBuilder docBuilder = null;
		Document xDoc = null;
		NodeList nodes = null;
		NodeList subNodes = null;
		Node node = null;
		Node subNode = null;
		ByteArrayInputStream stream = null;
		Element ele = null;

		String tmp = "";
		String tmp2 = "";

		mStyleList = new KeyValueCollection();

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Rejects any document that declares a DOCTYPE, so no DTD or external entity is read;
			// such input ends in the logged exception and an empty list.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			docBuilder = factory.newDocumentBuilder();
			// The parser receives UTF-8 bytes and decodes the text itself.
			stream = new ByteArrayInputStream(xml.getBytes("utf-8"));
			xDoc = docBuilder.parse(stream);
			xDoc.getDocumentElement().normalize();

			nodes = xDoc.getChildNodes();
			// The first child of the document is taken as the root; only its direct children named
			// Style are read, and other nodes such as whitespace text are passed over.
			node = nodes.item(0);
			nodes = node.getChildNodes();

			String nodeName = "";
			for (int i = 0, len = nodes.getLength(); i < len; i++) {
				node = nodes.item(i);
				nodeName = node.getNodeName();
				if ("Style".equals(nodeName)) {
					ele = (Element) node;

					tmp = ele.getAttribute("Name");
					tmp2 = ele.getAttribute("StyleName");

					BoxStyleItem style = new BoxStyleItem(tmp, tmp2);
					// The style is added before its Background and Font children are read, so
					// later setters change the same object that is already in the list.
					mStyleList.Add(style);
					subNodes = node.getChildNodes();
					int max = subNodes.getLength();
					for (int x = 0; x < max; x++) {
						subNode = subNodes.item(x);
						if (subNode.getNodeType() == Node.ELEMENT_NODE) {
							if ("Background".equals(subNode.getNodeName())) {
								ele = (Element) subNode;

								if (ele.hasAttribute("ColorR") && ele.hasAttribute("ColorG") && ele.hasAttribute("ColorB") && ele.hasAttribute("ColorA")) {
									style.setBackgroundColor(Utility.ToInteger(ele.getAttribute("ColorR"), 0),
											Utility.ToInteger(ele.getAttribute("ColorG"), 0),
											Utility.ToInteger(ele.getAttribute("ColorB"), 0), Utility.ToDouble(ele.getAttribute("ColorA"), 0));
								}

							} else if ("Font".equals(subNode.getNodeName())) {
								ele = (Element) subNode;
								// Flags are only ever set to true here, so an absent or non-true
								// attribute leaves the value BoxStyleItem started with.
								if(ele.hasAttribute("Bold") && Utility.StringEquals("true", ele.getAttribute("Bold"), true)){
									style.Bold = true;
								}
								if(ele.hasAttribute("Italic") && Utility.StringEquals("true", ele.getAttribute("Italic"), true)){
									style.Italic = true;
								}
								if(ele.hasAttribute("UnderLine") && Utility.StringEquals("true", ele.getAttribute("UnderLine"), true)){
									style.UnderLine = true;
								}
								// A missing Size arrives from getAttribute as an empty string and
								// is handed to ToInteger with mDefaultFontSize as the fallback.
								style.FontSize = Utility.ToInteger(ele.getAttribute("Size"), mDefaultFontSize);
								style.HorizontalAlignment = ele.getAttribute("HorizontalAlignment");
								style.VerticalAlignment = ele.getAttribute("VerticalAlignment");
								if(Utility.StringEquals(style.VerticalAlignment, "middle", true)){
									style.VerticalAlignment="center";
								}
								// A Family of inherit leaves FontFamily untouched; the next check
								// fills in the default name when it is still empty, which also
								// covers a missing Family attribute.
								if(!Utility.StringEquals("inherit", ele.getAttribute("Family"), true)){
									style.FontFamily = ele.getAttribute("Family");
								}
								if(Utility.IsNullOrEmpty(style.FontFamily)){
									style.FontFamily = mDefaultFontName;
								}
								if (ele.hasAttribute("ColorR") && ele.hasAttribute("ColorG") && ele.hasAttribute("ColorB") && ele.hasAttribute("ColorA")) {
									style.setFontColor(Utility.ToInteger(ele.getAttribute("ColorR"), 0),
											Utility.ToInteger(ele.getAttribute("ColorG"), 0),
											Utility.ToInteger(ele.getAttribute("ColorB"), 0), Utility.ToDouble(ele.getAttribute("ColorA"), 0));
								}
							}
						}
					}
				}
			}
			if (stream != null) {
				stream.close();
			}
		} catch (Exception ex) {
			LogManager.WriteLog("BoxStyleList.Parse()", ex);
		} finally {
			docBuilder = null;
			xDoc = null;
			nodes = null;
			node = null;
			stream = null;
			ele = null;
		}
	}

}
