/*
 * Drives the portlet and dashboard services through the front controller and checks both the JSON
 * replies and the rows left in the test database. The portlet() and dashboard() helpers put fixed
 * form fields ahead of any extra name/value pairs, so every call in a test targets portlet P01 in
 * group MAIN or report R1. Steps inside each test depend on one another, because later reads and
 * deletes see rows that earlier saves wrote.
 */
package com.gallarel.istudio.service;

import static com.gallarel.istudio.StudioServer.post;
import static com.gallarel.istudio.StudioServer.postMultipart;
import static com.gallarel.istudio.StudioServer.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.gallarel.common.Crypt;

/** Portlet user data and personal dashboards, through the front controller against the test database. */
public class PortletDashboardTest
{
	/**
	 * The fixed ten strings come first and the `more` pairs follow them in order. For example,
	 * portlet("S", "$", "USER_DATA", "std") posts twelve strings, read as six name/value pairs.
	 */
	private static JsonObject portlet(String action, String userCode, String... more) throws Exception
	{
		String[] form = { "cname", "service.PortletService", "action", action, "PORTLET_ID", "P01", "GROUP_CODE", "MAIN", "USER_CODE", userCode };
		String[] all = new String[form.length + more.length];
		System.arraycopy(form, 0, all, 0, form.length);
		System.arraycopy(more, 0, all, form.length, more.length);
		return JsonParser.parseString(post(all)).getAsJsonObject();
	}

	/**
	 * Joins the PORTLET_ID of each retList entry with single spaces, so P01, P02 and P03 become
	 * "P01 P02 P03". The trim drops the trailing space, and an empty list gives "".
	 */
	private static String ids(JsonObject reply)
	{
		StringBuilder sb = new StringBuilder();
		for (JsonElement r : reply.getAsJsonArray("retList"))
			sb.append(r.getAsJsonObject().get("PORTLET_ID").getAsString()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void portletSaveViewListReset() throws Exception
	{
		// User code "$" saves the standard data. Every success in this test is checked as retCode
		// "0".
		assertEquals("0", portlet("S", "$", "USER_DATA", "std").get("retCode").getAsString());
		// Saving ADMIN twice must update one row rather than add a second. After std, mine and
		// mine2 the table holds exactly two P01 rows, one for "$" and one for ADMIN.
		portlet("S", "ADMIN", "USER_DATA", "mine");
		assertEquals("0", portlet("S", "ADMIN", "USER_DATA", "mine2").get("retCode").getAsString());
		assertEquals("2", query("SELECT COUNT(*) FROM MTX_PORTLET_USER_DATA WHERE PORTLET_ID = 'P01'"));

		// ADMIN's view carries its latest data, mine2. Its list holds three portlets, while the
		// standard view lists four.
		JsonObject mine = portlet("V", "ADMIN");
		assertEquals("mine2", mine.getAsJsonObject("retInfo").get("USER_DATA").getAsString());
		assertEquals("P01 P02 P03", ids(mine));
		JsonObject std = portlet("V", "$");
		assertEquals("std", std.getAsJsonObject("retInfo").get("USER_DATA").getAsString());
		assertEquals("P01 P02 P03 P04", ids(std));
		assertEquals("P01 P02 P03", ids(portlet("L", "ADMIN")));

		// After the standard data is reset, ADMIN's view answers with USER_CODE "$", so it no
		// longer returns a row of its own.
		assertEquals("0", portlet("R", "$").get("retCode").getAsString());
		assertEquals("$", portlet("V", "ADMIN").getAsJsonObject("retInfo").get("USER_CODE").getAsString());
		// A request without an action field is refused with SD_050110.
		assertEquals("SD_050110", JsonParser.parseString(post("cname", "service.PortletService", "PORTLET_ID", "P01", "GROUP_CODE", "MAIN", "USER_CODE", "$"))
			.getAsJsonObject().get("retCode").getAsString());
	}

	private static JsonObject dashboard(String action, String... more) throws Exception
	{
		String[] form = { "cname", "service.DashBoardService", "action", action, "reportCode", "R1" };
		String[] all = new String[form.length + more.length];
		System.arraycopy(form, 0, all, 0, form.length);
		System.arraycopy(more, 0, all, form.length, more.length);
		return JsonParser.parseString(post(all)).getAsJsonObject();
	}

	/**
	 * The XML is built by plain concatenation, so code, name and body must not hold quotes or
	 * angle brackets. The service must answer exactly {"retCode":"0"}, and userId is ADMIN
	 * encrypted with Crypt. The XML is returned so the caller can compare it with what getInfo
	 * gives back.
	 */
	private static String save(String code, String name, String body) throws Exception
	{
		String xml = "<Dashboard><ReportInfo ReportCode=\"R1\"/><DashBoardInfo DashBoardCode=\"" + code + "\" DashBoardName=\"" + name + "\"/><Body>" + body + "</Body></Dashboard>";
		assertEquals("{\"retCode\":\"0\"}", postMultipart(null, null, "cname", "service.SaveDashBoardMultipart", "action", "save", "inputxml", xml, "userId", new Crypt().getEncrypt("ADMIN")).body());
		return xml;
	}

	@Test
	public void dashboardsSaveDefaultReadDelete() throws Exception
	{
		// 3000 copies of a Hangul syllable plus "x" make 3001 characters, or 9001 bytes in UTF-8.
		// The getInfo check below expects this long value back unchanged.
		String big = save("DB1", "First", "가".repeat(3000) + "x");
		save("DB2", "Second", "");
		// Making an unknown option code the default answers -1.
		assertEquals("-1", dashboard("setDefaultInfo", "optionCode", "NONE", "defaultFlag", "true").get("retCode").getAsString());
		// The default moves from DB1 to DB2. Saving DB2 again must keep exactly one row with
		// DEFAULT_YN = 'Y' for R1.
		dashboard("setDefaultInfo", "optionCode", "DB1", "defaultFlag", "true");
		assertEquals("0", dashboard("setDefaultInfo", "optionCode", "DB2", "defaultFlag", "true").get("retCode").getAsString());
		save("DB2", "Second again", "");
		assertEquals("1", query("SELECT COUNT(*) FROM MTX_REPORT_USER_OPTION WHERE REPORT_CODE = 'R1' AND DEFAULT_YN = 'Y'"));

		// There are still two dashboards after three saves, and the default now carries the newer
		// name. Together these show that a second save of DB2 replaces the first.
		assertEquals(2, dashboard("getList").getAsJsonArray("retList").size());
		JsonObject def = dashboard("getDefaultInfo");
		assertEquals("true", def.get("hasDefaultInfo").getAsString());
		assertEquals("Second again", def.getAsJsonObject("retInfo").get("OPTION_NAME").getAsString());
		assertEquals(big, dashboard("getInfo", "optionCode", "DB1").getAsJsonObject("retInfo").get("OPTION_VALUE").getAsString());

		// The first delete succeeds. The second finds nothing and answers -1.
		assertEquals("0", dashboard("delete", "optionCode", "DB1").get("retCode").getAsString());
		assertEquals("-1", dashboard("delete", "optionCode", "DB1").get("retCode").getAsString());
		assertEquals(1, dashboard("getList").getAsJsonArray("retList").size());
		// An empty action, and a multipart save with neither action nor XML, both answer -1.
		assertEquals("-1", dashboard("").get("retCode").getAsString());
		assertEquals("-1", JsonParser.parseString(postMultipart(null, null, "cname", "service.SaveDashBoardMultipart").body()).getAsJsonObject().get("retCode").getAsString());
	}
}
