/*
 * Builds JSON text entirely in memory in a StringBuffer, for callers that read the result with
 * getOutputString instead of streaming it. It offers the same Write, WriteAttribute and
 * AddAttribute operations as the response writer, all appending to the one buffer with no size
 * limit. Close does nothing, so the buffer stays readable after an error or close. The error
 * methods clear the buffer first, so an error document replaces any partial output rather than
 * following it.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class JsonTextWriter extends JsonWriter
{
    /**
     * Sole output target; getOutputString can read it at any time, including after Close.
     */
    private StringBuffer buffer = null;
    
    public JsonTextWriter()
    {
        buffer = new StringBuffer();
        super.OlapOutputType = 0;
    }
    
    /**
     * No-op: there is no stream to release, and WriteError calls this, so the error text must
     * survive it.
     */
    @Override
    public void Close()
    {

    }
    
    public String getOutputString()
    {
        return buffer.toString();
    }
    
    private void writeToStream(String text)
    {
        buffer.append(text);
    }
    
    @Override
    public String getFilePath()
    {
        return "";
    }
    
    @Override
    public void Write(String text)
    {
        // Appends directly, with the same effect as writeToStream.
        buffer.append(text);
    }
    
    @Override
    public void WriteAttribute(String name, String text)
    {
        // Emits "name":value with no comma; the AddAttribute overloads prefix one, e.g.
        // WriteAttribute("a", 1) then AddAttribute("b", true) gives "a":1,"b":true.
        writeToStream("\"" + name + "\":" + getJsonText(text));
    }  
    
    @Override
    public void WriteAttribute(String name, boolean value)
    {
        writeToStream("\"" + name + "\":" + getJsonText(value));
    }   
    
    @Override
    public void WriteAttribute(String name, int value)
    {
        writeToStream("\"" + name + "\":" + getJsonText(value));
    }   
    
    @Override
    public void WriteAttribute(String name, double value)
    {
        writeToStream("\"" + name + "\":" + getJsonText(value));
    }   
    
    @Override
    public void WriteAttribute(String name, Object value)
    {
        writeToStream("\"" + name + "\":" + getJsonText(value));
    }
    
    @Override
    public void AddAttribute(String name, String text)
    {
        writeToStream(",\"" + name + "\":" + getJsonText(text));
    }    
    
    @Override
    public void AddAttribute(String name, boolean value)
    {
        writeToStream(",\"" + name + "\":" + getJsonText(value));
    }  
    
    @Override
    public void AddAttribute(String name, int value)
    {
        writeToStream(",\"" + name + "\":" + getJsonText(value));
    }  
    
    @Override
    public void AddAttribute(String name, double value)
    {
        writeToStream(",\"" + name + "\":" + getJsonText(value));
    }  
    
    @Override
    public void AddAttribute(String name, Object value)
    {
        writeToStream(",\"" + name + "\":" + getJsonText(value));
    }  

    //Error Control 
    @Override    
    public void WriteError(Exception e)
    {
        WriteError(e.getMessage());
    }
    
    @Override
    public void WriteError(String error)
    {
        // OlapOutputType 0 selects JSON with code -99; any other value selects XML with code E00.
        if(OlapOutputType == 0)
            fnWriteErrorJson("-99", error);
        else
            fnWriteErrorXML("E00", error);
        Close();
    }
    
    @Override
    public void WriteError(String _errCode, String _errMsg)
    {
        if(OlapOutputType == 0)
            fnWriteErrorJson(_errCode, _errMsg);
        else
            fnWriteErrorXML(_errCode, _errMsg);
        
        Close();
    }    
    
    private void fnWriteErrorJson(String _errCode, String _errMsg)
    {
        // Discards everything written so far, so the result holds only the error object.
        buffer.delete(0, buffer.length());
        // The code goes in unescaped; the message is escaped and repeated under retMsg and ERROR.
        buffer.append("{\"retCode\":\"" + _errCode + "\", \"retMsg\":\"" + escape(_errMsg) + "\", \"ERROR\":\"" + escape(_errMsg) + "\"}");
    }
    
    private void fnWriteErrorXML(String _errCode, String _errMsg)
    {
        // As on the JSON path, prior output is discarded before the XML document is built.
        buffer.delete(0, buffer.length());
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        buffer.append("\r\n<Document version=\"1\">");
        // The message is XML-escaped through Utility so it can sit inside the attribute quotes.
        buffer.append("\r\n<Error code=\"" + _errCode + "\" message=\"" + Utility.getXmlEscape(_errMsg) + "\">");
        buffer.append("\r\n</Error>");
        buffer.append("\r\n</Document>");        
    }    
    
    @Override
    public void WriteFile(String filePath)
    {
        BufferedReader br = null;

        try 
        {
            //기존 생성한 파일을 읽는다.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));

            String sCurrentLine = null;
            
            while ((sCurrentLine = br.readLine()) != null) 
            {
                // Lines are re-terminated with \n because readLine strips their terminators.
                Write(sCurrentLine + "\n");
            }
        } 
        catch (Exception e) 
        {
            // On failure the buffer is replaced by the error document, dropping any lines already
            // copied.
            LogManager.WriteLog("JsonFileWriter.WriteFile", e);
            WriteError(e.getMessage());
        } 
        finally 
        {
            try 
            {
                if (br != null)
                    br.close();
            } 
            catch (IOException e) 
            {
            }
        }
    }    
}
