/*
 * Streams JSON text to a PrintWriter, collecting small writes in a StringBuffer and handing them
 * to the writer once the buffer passes 2048 characters. Every Write, WriteAttribute and
 * AddAttribute call goes through writeToStream, and Close writes whatever remains, then flushes
 * and closes the writer. The error methods emit a JSON or an XML error document depending on
 * OlapOutputType, which the constructor sets to 0 (JSON), and then close the output. WriteFile
 * copies a UTF-8 file into the output line by line.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class JsonResponseWriter extends JsonWriter
{
    /**
     * Set to null by Close, which makes any later Close call return at once.
     */
    private PrintWriter writer = null;
    /**
     * Holds text not yet handed to the writer; emptied each time it is written out.
     */
    private StringBuffer buffer = null;
    
    public JsonResponseWriter(PrintWriter printWriter)
    {
        writer = printWriter;
        buffer = new StringBuffer();
        super.OlapOutputType = 0;
    }
    
    @Override
    public void Close()
    {
        // Already closed, so there is nothing left to write or release.
        if(writer == null)
            return;
        
        try
        {
            // Writes the tail that stayed under the flush threshold in writeToStream.
            if(buffer.length() > 0)
            {
                writer.write(buffer.toString());
                buffer.delete(0, buffer.length());
            }

            writer.flush();
            writer.close();
        }
        catch(Exception ex)
        {
            // On failure the remaining buffer is dropped, but the writer is still closed.
            writer.close();
        }
        finally
        {
            writer = null;
        }
    }
    
    private void writeToStream(String text)
    {
        buffer.append(text);

        // Writes out only once the buffer exceeds 2048 characters, not at exactly 2048; e.g. 2000
        // buffered plus a 100-character attribute gives 2100, so all 2100 are written and the
        // buffer is cleared.
        if(buffer.length() > 2048)
        {
            writer.write(buffer.toString());
            buffer.delete(0, buffer.length());
        }        
    }
    
    @Override
    public String getFilePath()
    {
        return "";
    }
    
    @Override
    public void Write(String text)
    {
        writeToStream(text);
    }
    
    @Override
    public void WriteAttribute(String name, String text)
    {
        // Emits "name":value with no leading comma, for the first member of an object; the
        // AddAttribute overloads below prefix a comma for the members that follow.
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
        // OlapOutputType 0 gives a JSON error with code -99; any other value gives an XML error
        // with code E00.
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
        // The error code is inserted unescaped, while the message is escaped and repeated under
        // both retMsg and ERROR.
        writeToStream("{\"retCode\":\"" + _errCode + "\", \"retMsg\":\"" + escape(_errMsg) + "\", \"ERROR\":\"" + escape(_errMsg) + "\"}");
    }
    
    private void fnWriteErrorXML(String _errCode, String _errMsg)
    {
        // Writes straight to the writer rather than through the buffer.
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.write("\r\n<Document version=\"1\">");
        writer.write("\r\n<Error code=\"" + _errCode + "\" message=\"" + Utility.getXmlEscape(_errMsg) + "\">");
        writer.write("\r\n</Error>");
        writer.write("\r\n</Document>");        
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
                // readLine strips line terminators, so each line is re-terminated with a single
                // \n; CRLF input comes out as LF, and a last line without a terminator gets one.
                Write(sCurrentLine + "\n");
            }
        } 
        catch (Exception e) 
        {
            // WriteError also closes the output, so a read failure ends the response with the
            // error document.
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
