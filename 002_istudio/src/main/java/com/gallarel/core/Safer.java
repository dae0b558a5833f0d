/*
 * Registers one module. execute accepts only command "C", reads Code, Name and ScriptText from the
 * JSON and inserts a row with the writer and the database's current time.
 */
package com.gallarel.core;

import com.gallarel.common.jco.Generator;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Module register: keeps the module scripts (MTX_MODULE) that reports use.
 * A module is given as JSON: {"Code": "...", "Name": "...", "ScriptText": "..."}.
 */
public class Safer
{
	private static final String INSERT = "INSERT INTO MTX_MODULE (MODULE_CODE, MODULE_NAME, SCRIPT_TEXT, WRITER, WRITE_DATE) VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)";

	/** Runs command on the module: "C" registers it. Throws on any other command or a failure. */
	public void execute(String command, String module, String userCode) throws Exception
	{
		if (!"C".equals(command)) throw new Exception("Safer - unknown command: " + command);

		// Malformed JSON or a top level that is not an object throws before anything is written.
		JsonObject json = JsonParser.parseString(module).getAsJsonObject();
		String code = json.has("Code") ? json.get("Code").getAsString() : "";
		// Code is required; Name falls back to Code and ScriptText to "". For example,
		// {"Code":"M1"} is stored with name M1 and an empty script.
		if (code.length() == 0) throw new Exception("Safer - module Code is empty");
		String name = json.has("Name") ? json.get("Name").getAsString() : code;
		String script = json.has("ScriptText") ? json.get("ScriptText").getAsString() : "";

		// Always inserts, and an existing row is never updated here.
		try (Connection conn = new Generator().getConnectionDefault(); PreparedStatement ps = conn.prepareStatement(INSERT))
		{
			ps.setString(1, code);
			ps.setString(2, name);
			ps.setString(3, script);
			ps.setString(4, userCode);
			ps.executeUpdate();
		}
	}
}
