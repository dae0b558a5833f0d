/*
 * Binds :NAME parameters into report SQL. getBindingSQL removes comments and moves every quoted
 * literal into a shared list through mask. It then merges the packet Params with the names found
 * in the SQL and binds them longest key first through the olap binder, masking again after each
 * bind. Finally it puts the literals back. sessionValue supplies the session attribute of each
 * name, and IsProcedure only delegates.
 */
package com.gallarel.Data;

import com.gallarel.olap.collection.KeyValueCollection;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Report SQL helpers over olap.model.SQLHelper.
 */
public class SQLHelper
{
	/**
	 * Matches a single-quoted literal and counts doubled quotes as part of it, so 'it''s' is one
	 * match.
	 */
	private static final Pattern LITERAL = Pattern.compile("'[^']*(?:''[^']*)*'");

	public static boolean IsProcedure(String sql)
	{
		return com.gallarel.olap.model.SQLHelper.IsProcedure(sql);
	}

	/**
	 * Binds the :NAME parameters of sql with the packet's Params, as the OLAP binder does: comments
	 * removed, :VN_* values inserted as given, others quoted one by one ('a','b'), %:P% / @:P / :P$
	 * (value from the session attribute NAME) handled by olap SQLHelper.bindQueryparam; a parameter
	 * without a value gets the empty value. Unlike the OLAP binder, a value that is already quoted is
	 * quoted again and names inside '...' literals are not bound, so no value can end a literal.
	 */
	public static String getBindingSQL(String sql, Packet pkt)
	{
		String result = com.gallarel.olap.model.SQLHelper.removeSQLComments(sql);
		// SQL that is blank once comments are removed returns "" without binding.
		if (Utility.IsNullOrEmpty(result, true)) return "";

		// Literals are set aside as \0n\0 while binding.
		List<String> literals = new ArrayList<String>();
		// NUL characters are stripped here and from every value below, so each \0 left in the text
		// belongs to a mask marker and a value cannot form one.
		result = mask(result.replace("\0", ""), literals);

		// This is a separate collection, so the packet's own Params never receive the empty
		// entries added below.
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
		// Every name found in the masked SQL is added with an empty value, so names the packet
		// does not give are bound too. Names inside literals are not found.
		Iterator<KeyValueItem> found = com.gallarel.olap.model.SQLHelper.getQueryParameters(result).getIterator();
		while (found.hasNext())
		{
			String key = found.next().Key; // ":P$" is bound as :P followed by "$"
			params.Add(key.endsWith("$") ? key.substring(0, key.length() - 1) : key, "");
		}

		// Longest keys first (descending order), so :P10 is bound before :P1.
		Iterator<KeyValueItem> items = params.getDescendingIterator();
		while (items.hasNext())
		{
			KeyValueItem item = items.next();
			// The check ignores case: :vn_x and :VN_X both count as variables and are inserted
			// without quotes.
			boolean variable = item.Key.toUpperCase().startsWith(":VN_");
			StringBuilder value = new StringBuilder();
			for (String v : Packet.values(item))
			{
				// Empty parts are dropped, so "a,,b" binds as 'a','b' and an all-empty value binds
				// as empty.
				if (v.length() == 0) continue;
				if (value.length() > 0) value.append(",");
				v = v.replace("\0", "");
				// Doubling inner quotes keeps the value one literal: O'Brien becomes 'O''Brien'.
				value.append(variable ? v : "'" + v.replace("'", "''") + "'");
			}
			// A quoted session value comes out of bindQueryparam unchanged.
			String sessionValue = sessionValue(pkt, item.Key.substring(1)).replace("\0", "");
			// A session value gets the same quoting unless the parameter is a :VN_ one.
			if (!variable && sessionValue.length() > 0) sessionValue = "'" + sessionValue.replace("'", "''") + "'";
			result = com.gallarel.olap.model.SQLHelper.bindQueryparam(result, item.Key, value.toString(), variable ? 0 : 1, sessionValue);
			// Literals inserted by this bind are set aside too, so later binds cannot reach into them.
			result = mask(result, literals);
		}
		StringBuffer out = new StringBuffer();
		// Markers are restored in a single pass, so a restored literal is never scanned again.
		// quoteReplacement keeps a $ or \ inside a literal from being read as a group reference.
		Matcher m = Pattern.compile("\0(\\d+)\0").matcher(result);
		while (m.find())
			m.appendReplacement(out, Matcher.quoteReplacement(literals.get(Integer.parseInt(m.group(1)))));
		return m.appendTail(out).toString().trim();
	}

	/** Replaces each '...' literal of text by \0n\0, n its index in literals. */
	private static String mask(String text, List<String> literals)
	{
		StringBuffer masked = new StringBuffer();
		Matcher m = LITERAL.matcher(text);
		while (m.find())
		{
			literals.add(m.group());
			// The index is taken after add, so the first literal becomes \0 0 \0 (without spaces).
			// Later mask calls continue numbering in the shared list, and markers contain no
			// quote, so they are never masked again.
			m.appendReplacement(masked, "\0" + (literals.size() - 1) + "\0");
		}
		return m.appendTail(masked).toString();
	}

	private static String sessionValue(Packet pkt, String name)
	{
		// With no packet, no session or no attribute, the value is "".
		Object v = pkt == null || pkt.getSession() == null ? null : pkt.getSession().getAttribute(name);
		return v == null ? "" : v.toString();
	}
}
