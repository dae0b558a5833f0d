/*
 * A JsonWriter that appends all output to a caller-supplied StringBuffer instead of a file, so
 * Close does nothing and the file path is empty. WriteAttribute writes a "name":value pair, and
 * AddAttribute writes the same with a leading comma, so an object's first pair uses the former.
 * The error writers discard everything written so far and leave one JSON or XML error document,
 * chosen by OlapOutputType.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class StringBufferWriter extends JsonWriter {

	/**
	 * This is the caller's own buffer, not a copy, and the caller reads the output from it.
	 */
	private StringBuffer buffer = null;
		
	public StringBufferWriter(StringBuffer buff){
		buffer = buff;
		
		// JSON output
		OlapOutputType = 0;
	}

	@Override
	public void Close() {	
	}
	
	@Override
	public String getFilePath() {
		return "";
	}
	
	@Override
	public void Write(String text) {
		buffer.append(text);
	}

	@Override
	public void WriteAttribute(String name, String value){
		// The name goes between quotes as given, and the inherited getJsonText renders the value.
		Write("\"" + name + "\":" + getJsonText(value));	
	}
	
	@Override
	public void WriteAttribute(String name, boolean value){
		Write("\"" + name + "\":" + getJsonText(value));
	}

	@Override
	public void WriteAttribute(String name, int value){
		Write("\"" + name + "\":" + getJsonText(value));
	}
	
	@Override
	public void WriteAttribute(String name, double value){
		Write("\"" + name + "\":" + getJsonText(value));
	}
	
	@Override
	public void WriteAttribute(String name, Object value){
		Write("\"" + name + "\":" + getJsonText(value));
	}	
	
	@Override
	public void AddAttribute(String name, String value){
		Write(",\"" + name + "\":" + getJsonText(value));	
	}
	
	@Override
	public void AddAttribute(String name, boolean value){
		Write(",\"" + name + "\":" + getJsonText(value));
	}

	@Override
	public void AddAttribute(String name, int value){
		Write(",\"" + name + "\":" + getJsonText(value));
	}
	
	@Override
	public void AddAttribute(String name, double value){
		Write(",\"" + name + "\":" + getJsonText(value));
	}
	
	@Override
	public void AddAttribute(String name, Object value){
		Write(",\"" + name + "\":" + getJsonText(value));
	}
	
	@Override
	public void WriteError(Exception e) {
		WriteError(e.getMessage());
	}
	
	@Override
	public void WriteError(String error) {	
		// Clearing the buffer first leaves only the error document in it. Without an error code,
		// JSON uses "-99" and XML uses "E00".
		buffer.delete(0, buffer.length());	
		
		if(OlapOutputType == 0) {
			fnWriteErrorJson("-99", error);		
		}
		else {
			fnWriteErrorXML("E00", error);
		}
		
		Close();
	}
	
	@Override
	public void WriteError(String errCode, String errMsg) {
		buffer.delete(0, buffer.length());	
		
		if(OlapOutputType == 0) {
			fnWriteErrorJson(errCode, errMsg);	
		}
		else {
			fnWriteErrorXML(errCode, errMsg);
		}
		
		Close();
	}
	
	private void fnWriteErrorJson(String _errCode, String _errMsg) {
		// The message is escaped and written under both retMsg and ERROR.
		Write("{\"retCode\":\""+_errCode+"\", \"retMsg\":\""+escape(_errMsg)+
			  "\", \"ERROR\":\"" + escape(_errMsg) + "\"}");
	}

	private void fnWriteErrorXML(String _errCode, String _errMsg) {
		Write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		Write("\r\n<Document version=\"1\">");
		Write("\r\n<Error code=\"" + _errCode + "\" message=\"" + Utility.getXmlEscape(_errMsg) + "\">");
		Write("\r\n</Error>");
		Write("\r\n</Document>");
	}	
	
	@Override
	public void WriteFile(String filePath) {
		BufferedReader br = null;
		
		try {
			// Each line is appended with "\n", so "\r\n" endings become "\n" and the last line
			// always ends with one. On failure WriteError replaces everything in the buffer,
			// including lines already copied.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
			
			String s = null;
			while ((s = br.readLine()) != null) {
				Write(s + "\n");					 
			}			
		} catch (Exception e) {
			LogManager.WriteLog("JsonFileWriter.WriteFile", e);
			this.WriteError(e.getMessage());
		}
		finally		{
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
				
				br = null;
			}
		}		
	}	
}
