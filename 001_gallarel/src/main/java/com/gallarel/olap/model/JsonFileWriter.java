/*
 * A JsonWriter that writes text to a file through a FileChannel, keeping a lock on the file from
 * construction until Close. Every Write, WriteAttribute and AddAttribute call goes through
 * writeToStream, which buffers characters and pushes them to the channel in chunks through
 * StreamHelper. Close flushes what remains, commits the byte buffer and releases the file.
 * WriteError emits a JSON or XML error body, chosen by OlapOutputType, and then closes the writer.
 * The static WriteToResponse methods copy a previously written file into another writer.
 */
package com.gallarel.olap.model;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.olap.data.io.StreamHelper;
import com.gallarel.olap.data.io.TextFileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JsonFileWriter extends JsonWriter {

	/**
	 * Null after a successful Close, which makes any further Close call return at once.
	 */
	private FileChannel writer=null;
	private ByteBuffer byteBuffer=null;
	private FileLock lock = null;
	private FileOutputStream file = null;
	
	/**
	 * Holds text not yet pushed to the channel; up to 2048 chars can wait here until Close.
	 */
	private StringBuffer buffer = null;
	
	private String mFilePath = "";
	
	/**
	 * Any existing file at path is removed first, and FileChannel.lock blocks until the whole-file
	 * lock is granted. An IOException is logged, the opened stream is closed, and the exception is
	 * rethrown wrapped in an IllegalStateException.
	 */
	public JsonFileWriter(String path) {
		super();
		
		try {
			
			mFilePath = path;
			FileSystemHelper.CreateFolder(path, true);
			FileSystemHelper.RemoveFile(path);
			file=new FileOutputStream(path);
			writer=file.getChannel();
			
			lock = writer.lock();
			
			byteBuffer=ByteBuffer.allocateDirect(1024);
			buffer = new StringBuffer(2048);
		} catch (IOException e) {
			LogManager.WriteLog("JsonFileWriter.create()", e);
			try {
				if(file != null) file.close();
			}catch(IOException ce) {
			}
			throw new IllegalStateException(e);
		}
	}

	public String getFilePath() {
		return mFilePath;
	}
	
	public void Close() {

		if(writer ==null) return;
		
		try {
			
			if(buffer.length() > 0) {
				StreamHelper.writeString(writer,byteBuffer, buffer.toString());
				buffer.delete(0, buffer.length());
			}
			
			StreamHelper.writeBufferCommit(writer,byteBuffer);
			
			if(lock != null) {
				lock.release();
			}
			
			buffer = null;
			writer.close();
			writer = null;
			file.close();
			file = null;
		} catch (Exception e) {
			LogManager.WriteLog("JsonFileWriterr.Close", e);
		} finally {
			
			try {
				if(lock != null) {
					lock.release();
				}
				
			}catch(IOException e) {
			}
			
			
			try {
				if(writer != null) {
					writer.close();
				}
			}catch(IOException e) {
			}
			
			try {
				if(file != null) {
					file.close();
				}
			}catch(IOException e) {
			}
			
		}
		
	}
	
	private void writeToStream(String text) {
		
		try {
		
			buffer.append(text);
						
			// flush in 1024-char chunks once the buffer exceeds 2048 chars
			while(buffer.length() > 2048) {
				int len = buffer.length();
				int size = Math.min(len, 1024);
				
				text = buffer.substring(0, size);
				StreamHelper.writeString(writer, byteBuffer, text);
				buffer.delete(0, size);
			}
		
		}catch(IOException e) {
			LogManager.WriteLog("JsonFileWriter", e);
		}
		
	}
	
	public  void Write(String text) {
		writeToStream(text);
	}
	
	public void WriteAttribute(String name, String text) {
		// Writes "name":value with no leading comma, while AddAttribute prefixes one, so an
		// object's first member uses WriteAttribute and later members use AddAttribute. Values are
		// formatted by getJsonText.
		writeToStream("\"" + name + "\":" + getJsonText(text));
	}
	
	public void WriteAttribute(String name, boolean value) {
		writeToStream("\"" + name + "\":" + getJsonText(value) );
	}
	
	public void WriteAttribute(String name, int value) {
		writeToStream("\"" + name + "\":" + getJsonText(value) );
	}
	
	public void WriteAttribute(String name, double value) {
		writeToStream("\"" + name + "\":" + getJsonText(value) );
	}
	
	public void WriteAttribute(String name, Object value) {
		writeToStream("\"" + name + "\":" + getJsonText(value) );
	}
	
	public void AddAttribute(String name, String text) {
		writeToStream(",\"" + name + "\":" + getJsonText(text));
	}
	
	public void AddAttribute(String name, boolean value) {
		writeToStream(",\"" + name + "\":" + getJsonText(value) );
	}
	
	public void AddAttribute(String name, int value) {
		writeToStream(",\"" + name + "\":" + getJsonText(value) );
	}
	
	public void AddAttribute(String name, double value) {
		writeToStream(",\"" + name + "\":" + getJsonText(value) );
	}
	
	public void AddAttribute(String name, Object value) {
		writeToStream(",\"" + name + "\":" +  getJsonText(value) );
	}
	
	
	public static boolean WriteToResponse(JsonWriter writer, String path) {
		
		BufferedReader br = null;
		boolean bFindFields = false;
		boolean bFindRows = false;
		
		try {
			
			br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			
			String s = null;
			StringBuffer buff = new StringBuffer();
			
			while((s = br.readLine()) != null) {
				
				if(bFindFields && bFindRows) {
					writer.Write(s + "\n");
				}else {
					buff.append(s + "\n");
					if(s != null) {
						if(!bFindFields) {
							if(s.indexOf("Fields") >= 0 || s.indexOf("<Fields") >= 0) {
								bFindFields = true;
								
								if(bFindRows) {
									writer.Write(buff.toString());
									buff.delete(0, buff.length());
								}
							}
						}
						
						if(!bFindRows) {
							if(s.indexOf("RootRow") >= 0 || s.indexOf("<Rows") >= 0) {
								bFindRows = true;
								
								if(bFindFields) {
									writer.Write(buff.toString());
									buff.delete(0, buff.length());
								}
							}
						}
					}
				}
				
			}
			
			buff = null;
			
		}catch(Exception e) {
			LogManager.WriteLog("JsonFileWriter.WriteToResponse()", e);
			return false;
		}finally {
			
			if(br != null) {
				try {
					br.close();
				}catch(IOException e) {
					
				}
			}
			
			try {
				
				if(!bFindFields || !bFindRows) {
					File f = new File(path);
					if(f.exists() && f.isFile()) f.delete();
					f = null;
				}
				
			}catch(Exception e) {
				
			}
			
		}
		
		return (bFindFields && bFindRows);
	}

	public static boolean WriteToResponse(JsonWriter writer, String path, boolean isZip) {
		
		return TextFileHelper.WriteAllTextFromZipSliceFile(writer, path);
		
	}
	
	public static boolean WriteToResponse(JsonWriter writer, String path, String updateDate, boolean isXml) {
		
		return TextFileHelper.WriteAllTextFromZipSliceFile(writer, path, updateDate, isXml);
		
	}

	public void WriteError(Exception e) {
		
	    // Falls back to toString() when the exception has no message.
	    String strMessage = (e.getMessage() == null) ? e.toString() : e.getMessage();
	    
	    WriteError(strMessage);
	    
	}
	
	public void WriteError(String error) {
		
		String _errMsg = "" + error;  
		String _errCode = "E00";
		
		if(OlapOutputType == 0) 
		{
			String _errCode1 = "-99";
			fnWriteErrorJson(_errCode1, _errMsg);
		}
		else
		{
			fnWriteErrorXML(_errCode, _errMsg);
		}
		
		
		this.Close();
		
	}
	
	public void WriteError(String _errCode, String _errMsg) {
		
		_errMsg = "" + _errMsg;  
	
		if(OlapOutputType == 0) 
		{

			fnWriteErrorJson(_errCode, _errMsg);
		}
		else
		{
			fnWriteErrorXML(_errCode, _errMsg);
		}
		
		
		this.Close();
		
	}

	private void fnWriteErrorJson(String _errCode, String _errMsg)
	{
		writeToStream("{\"retCode\":\"" + _errCode + "\", \"retMsg\":\"" + this.escape(_errMsg) 
				+ "\", \"ERROR\":\"" + this.escape(_errMsg) 
				+ "\"}");
	}
	
	private void fnWriteErrorXML(String _errCode, String _errMsg)
	{
		try {
			
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("Document");
			doc.appendChild(rootElement);
				
			Element error = doc.createElement("Error");
			rootElement.appendChild(error);
			
			Attr attr = doc.createAttribute("code");
			attr.setValue(_errCode);
			error.setAttributeNode(attr);
			
			attr = doc.createAttribute("message");
			attr.setValue(_errMsg);
			error.setAttributeNode(attr);
			
			
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			
			
			DOMSource source = new DOMSource(doc);
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			
			
			transformer.transform(source, result);
						
			
		    writeToStream(sw.getBuffer().toString());
			
		    doc = null;
		    docBuilder = null;
		    docFactory = null;
		    source = null;
		    result = null;
		    sw = null;
		    
		    
		}catch(ParserConfigurationException e) {
			LogManager.WriteLog("JsonResponseWriter.fnWriteErrorXML(ParserConfigurationException)", e);
		}catch(TransformerException e) {
			LogManager.WriteLog("JsonResponseWriter.fnWriteErrorXML(TransformerException)", e);
		}catch(Exception e) {
			LogManager.WriteLog("JsonResponseWriter.fnWriteErrorXML(Exception)", e);
		}
        
	}

	
	public void WriteFile(String filePath){
		
        BufferedReader br = null;
        
        try
        {
            
            br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            
            String s = null;
            
            while((s = br.readLine()) != null)
            {
            	this.Write(s + "\n");
            }
            
        }
        catch (Exception e) {
        	LogManager.WriteLog("JsonFileWriter.WriteFile", e);
        	this.WriteError(e.getMessage());
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                }
            }
            
        }
        
    }
	
}
