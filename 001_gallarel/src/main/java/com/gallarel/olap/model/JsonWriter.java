/*
 * Defines the writer contract shared by the JSON output classes: plain Write, WriteAttribute for a
 * first "name":value member, AddAttribute for later ones, WriteFile and the WriteError overloads.
 * Its static getJsonText overloads turn Java values into JSON literals, with strings quoted and
 * passed through escape. OlapOutputType is public state that subclasses read to choose between
 * JSON and XML error output.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.data.Utility;

public abstract class JsonWriter
{
    /**
     * 0 means JSON; the subclasses' error methods treat any other value as XML.
     */
    public int OlapOutputType;

    //Write Control
    public abstract void Close();
    
    public abstract void Write(String text);
    
    public abstract void WriteAttribute(String name, String text);
    public abstract void WriteAttribute(String name, boolean value);
    public abstract void WriteAttribute(String name, int value);
    public abstract void WriteAttribute(String name, double value);
    public abstract void WriteAttribute(String name, Object value);
    
    public abstract void AddAttribute(String name, String text);
    public abstract void AddAttribute(String name, boolean value);
    public abstract void AddAttribute(String name, int value);
    public abstract void AddAttribute(String name, double value);
    public abstract void AddAttribute(String name, Object value);
    
    //Copy File Contents
    public abstract void WriteFile(String filePath);
    
    //Error Control 
    public abstract void WriteError(Exception e); 
    public abstract void WriteError(String error);
    public abstract void WriteError(String _errCode, String _errMsg);
    
    public abstract String getFilePath();
    
    //Json Text Control
    public static String getJsonText(String text)
    {
        // Null becomes the bare literal null; anything else is quoted and escaped, e.g. a"b
        // becomes "a\"b".
        if (text == null)
            return "null";
        else
            return "\"" + escape(text) + "\"";
    }  
    
    public static String getJsonText(boolean value)
    {
        if(value)
            return "true";
        else
            return "false";
    }   
    
    public static String getJsonText(int value)
    {
        return Utility.getNumberToString(value);
    }
    
    public static String getJsonText(double value)
    {
        // NaN becomes null because JSON has no NaN literal; other values are formatted by Utility.
        if(Double.isNaN(value))
            return "null";
        else
            return Utility.getNumberToString(value);
    }   
    
    public static String getJsonText(Object value)
    {
        // Null becomes null; otherwise the toString text is escaped but not quoted, so it lands in
        // the output as written, e.g. an Integer 5 gives 5.
        if (value == null)
            return "null";
        
        return "" + escape("" + value);
    }    
    
    public static String escape(String text)
    {
        // Null passes through as null, unlike getJsonText, which turns it into the text null.
        if (text == null)
            return null;

        StringBuffer output = new StringBuffer();

        escape(text, output);

        return output.toString();
    }
    
    static void escape(String text, StringBuffer output) 
    {
        // Quote, backslash and the five control characters with short JSON forms are escaped;
        // every other character is copied unchanged, e.g. a tab becomes \t.
        for (int i = 0; i < text.length(); i++) 
        {
            char c = text.charAt(i);

            switch (c) 
            {
                case 0x0022:
                    output.append("\\\"");
                    break;
                case 0x005c:
                    output.append("\\\\");
                    break;
                case 0x0008:
                    output.append("\\b");
                    break;
                case 0x000c:
                    output.append("\\f");
                    break;
                case 0x000a:
                    output.append("\\n");
                    break;
                case 0x000d:
                    output.append("\\r");
                    break;
                case 0x0009:
                    output.append("\\t");
                    break;
                default:
                    output.append(c);
            }
        }

    }    
}
