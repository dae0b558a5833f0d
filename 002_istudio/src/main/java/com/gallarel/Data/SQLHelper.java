package com.gallarel.Data;

import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.Utility;

import java.util.Iterator;

/**
 * Report SQL helpers over olap.model.SQLHelper.
 */
public class SQLHelper
{
	public static boolean IsProcedure(String sql)
	{
		return com.gallarel.olap.model.SQLHelper.IsProcedure(sql);
	}

	/**
	 * Binds the :NAME parameters of sql with the packet's Params, as the OLAP binder does: comments
	 * removed, :VN_* values inserted as given, others quoted one by one ('a','b'), %:P% / @:P / :P$
	 * (value from the session attribute NAME) handled by olap SQLHelper.bindQueryparam; a parameter
	 * without a value gets the empty value. Unlike the OLAP binder, a value that is already quoted is
	 * quoted again, so no value can end the literal it is put in.
	 */
	public static String getBindingSQL(String sql, Packet pkt)
	{
		String result = com.gallarel.olap.model.SQLHelper.removeSQLComments(sql);
		if (Utility.IsNullOrEmpty(result, true)) return "";

		KeyValueCollection params = new KeyValueCollection();
		if (pkt != null && pkt.Params != null)
		{
			Iterator<KeyValueItem> it = pkt.Params.getIterator();
			while (it.hasNext())
			{
				KeyValueItem item = it.next();
				params.Add(item.Key.startsWith(":") ? item.Key : ":" + item.Key, item.Value);
			}
		}
		Iterator<KeyValueItem> found = com.gallarel.olap.model.SQLHelper.getQueryParameters(result).getIterator();
		while (found.hasNext())
			params.Add(found.next().Key, "");

		// Longest keys first (descending order), so :P10 is bound before :P1.
		Iterator<KeyValueItem> items = params.getDescendingIterator();
		while (items.hasNext())
		{
			KeyValueItem item = items.next();
			boolean variable = item.Key.toUpperCase().startsWith(":VN_");
			StringBuilder value = new StringBuilder();
			for (String v : Packet.values(item))
			{
				if (v.length() == 0) continue;
				if (value.length() > 0) value.append(",");
				value.append(variable ? v : "'" + v.replace("'", "''") + "'");
			}
			String sessionValue = sessionValue(pkt, item.Key.substring(1));
			if (!variable) sessionValue = sessionValue.replace("'", "''");
			result = com.gallarel.olap.model.SQLHelper.bindQueryparam(result, item.Key, value.toString(), variable ? 0 : 1, sessionValue);
		}
		return result.trim();
	}

	private static String sessionValue(Packet pkt, String name)
	{
		Object v = pkt == null || pkt.getSession() == null ? null : pkt.getSession().getAttribute(name);
		return v == null ? "" : v.toString();
	}
}
