/*
 * Static helpers for plain files and zip archives: existence checks, deletion, overwrite-writing,
 * whole-text reads and charset detection. The zip readers walk every entry in enumeration order
 * and either collect the lines into a string or stream them into a JsonWriter. The slice variants
 * hold back the leading lines until both a fields marker and a rows marker have appeared, and
 * delete the archive if either never shows up. SafeReadAllText reads through a timestamped
 * temporary copy, and getFileCharset tries a fixed list of charsets through detectCharset and
 * identify.
 */
package com.gallarel.olap.data.io;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.model.JsonWriter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TextFileHelper {
	public static Boolean FileExists(String filePath) {
		File check = new File(filePath);

		// Yields true only for an existing non-directory path, so a directory with that name
		// counts as absent.
		if (check.exists() && !check.isDirectory()) {
			check = null; return true;
		}
		check = null; return false;
	}
	
	public static void DeleteFile(String filePath) {
		File check = new File(filePath);

		if (check.exists() && !check.isDirectory()) {
			// The boolean result of delete is ignored, so a failed delete is silent.
			check.delete();
		}
		check = null; return;
	}
	
	public static void WriteTextFile(String filePath, String text) {
		try {
			File check = new File(filePath);

			// Deleting first and then opening in append mode means the text replaces any old
			// content rather than adding to it; IOException is swallowed and the platform default
			// charset is used.
			if (check.exists() && !check.isDirectory()) 
				check.delete();

			BufferedWriter w = new BufferedWriter(new FileWriter(filePath, true));

			w.write(text);
			w.close();	
		} catch (IOException ex) {}
	}

	/**
	 * Entries are joined in enumeration order using the platform default charset, each line ending
	 * in "\n"; the last newline is trimmed. Both an empty archive and an IOException give "".
	 */
	public static String ReadAllTextFromZipFile(String filePath){
		ZipFile zipFile=null ;
		BufferedReader reader=null ;
		InputStream stream=null ;
		try{
			zipFile= new ZipFile(filePath);

			Enumeration<? extends ZipEntry> entries=zipFile.entries();
			StringBuffer sbText=new StringBuffer();
			while(entries.hasMoreElements()){
				ZipEntry entry=entries.nextElement();
				stream=zipFile.getInputStream(entry);
				reader = new BufferedReader(new InputStreamReader(stream));
				String line = null;
				while ((line = reader.readLine()) != null) {
				    sbText.append(line+"\n");
				}
				stream.close();stream=null;
				reader.close();reader=null;
			}
			zipFile.close();zipFile=null ;
			if(sbText.length()>0) sbText.delete(sbText.length()-1, sbText.length());
			return sbText.toString() ;
		}
		catch(IOException ex){
			LogManager.WriteLog("TextFileHelper.ReadAllTextFromZipFile()", ex);
		}
		finally{
			if(zipFile!=null){
				try {
				zipFile.close();
				}
				catch(Exception e){}
				zipFile=null ;
			}
		}
		return "" ;
	}
	
	/**
	 * Lines are buffered until a line containing "Fields" and a line containing "RootRow" or
	 * "<Rows" have both been seen; at that moment the buffer is flushed to sw and later lines go
	 * straight through. Example: header, "Fields...", "<Rows" gives one write of all three lines,
	 * then one write per line. If either marker is missing, nothing is written, the archive is
	 * deleted and false is returned.
	 */
	public static boolean WriteAllTextFromZipSliceFile(JsonWriter sw,String filePath){
		ZipFile zipFile=null ;
		BufferedReader reader=null ;
		boolean bFindFields=false,bFindRows=false ;
		try{
			File check = new File(filePath);
			if (!check.exists()) return false;

			zipFile= new ZipFile(filePath);
			Enumeration<? extends ZipEntry> entries=zipFile.entries();
			StringBuffer buff=new StringBuffer();
			while(entries.hasMoreElements()){
				ZipEntry entry=entries.nextElement();
				InputStream stream=zipFile.getInputStream(entry);
				reader = new BufferedReader(new InputStreamReader(stream));
				String line = null;
				while ((line = reader.readLine()) != null) {
					if(bFindFields && bFindRows) sw.Write(line+"\n");
					else{
						buff.append(line+"\n");
						if(line==null) continue;
						// The "<Fields" test is already covered by the "Fields" test; both markers
						// may match on the same line, in which case the second check performs the
						// flush.
						if(!bFindFields && (line.indexOf("Fields")>=0 || line.indexOf("<Fields")>=0 )) {
							bFindFields=true;
							
							if(bFindRows) {
								sw.Write(buff.toString());buff.delete(0, buff.length());
							}
						}
						if(!bFindRows && (line.indexOf("RootRow")>=0  || line.indexOf("<Rows")>=0)) {
							bFindRows=true;
							
							if(bFindFields){
								sw.Write(buff.toString());buff.delete(0, buff.length());
							}
						}
					}
				}
				reader.close();reader=null ;
				stream.close();stream=null ;
			}
			zipFile.close();zipFile=null ;
			buff = null;
			
			try{
				// An archive without both markers is removed so it is not read again; failures of
				// that delete are ignored.
				if(!bFindFields || !bFindRows){
					check = new File(filePath);
					if (check.exists() && check.isFile()) check.delete();
					check = null;
				}
			} catch (Exception e){

			}
			
			return bFindFields && bFindRows ;
		}
		catch(IOException ex){
			LogManager.WriteLog("TextFileHelper.WriteAllTextFromZipFile()", ex);
		}
		finally{
			if(zipFile!=null){
				try {
					zipFile.close();
				} catch (IOException e) {}
				zipFile=null ;
			}
		}
		return false ;
	}
	
	/**
	 * Same buffering and deletion rules as the two-argument overload, plus a one-time rewrite of
	 * the first Cache element so it carries updateTime; the flag stops any later Cache text from
	 * being touched.
	 */
	public static boolean WriteAllTextFromZipSliceFile(JsonWriter sw,String filePath, String updateTime, boolean isXML){
		ZipFile zipFile=null ;
		BufferedReader reader=null ;
		boolean bFindFields=false,bFindRows=false ;

		try{

			File check = new File(filePath);
			if (!check.exists()) return false;

			zipFile= new ZipFile(filePath);
			Enumeration<? extends ZipEntry> entries=zipFile.entries();
			StringBuffer buff=new StringBuffer();
			int idxStart = 0, idxEnd = 0;
			boolean updateUpdateDate = false;

			while(entries.hasMoreElements()){
				ZipEntry entry=entries.nextElement();
				InputStream stream=zipFile.getInputStream(entry);
				reader = new BufferedReader(new InputStreamReader(stream));
				String line = null;

				while ((line = reader.readLine()) != null) {

					if (updateUpdateDate == false) {
						if (isXML) {
							// XML case: everything from "<Cache" through the next ">" is replaced
							// by a self-closing element. Example: "<Cache UpdateDate=\"a\"/>"
							// becomes "<Cache UpdateDate=\"T\" />" with updateTime T, keeping the
							// text before and after.
							idxStart = line.indexOf("<Cache");
							if (idxStart >= 0) {
								idxEnd = line.indexOf(">", idxStart);
								if (idxEnd > idxStart) {
									updateUpdateDate = true;
									line = line.substring(0, idxStart) + "<Cache UpdateDate=\"" + updateTime + "\" />" + line.substring(idxEnd + 1);
								}
							}
						} else {
							// JSON case: "UpdateDate" must begin fewer than 15 characters after
							// the start of "Cache". Example: "\"Cache\":{\"UpdateDate\":\"a\"},"
							// has them at 0 and 9, so the text up to the first "}" is replaced by
							// "\"Cache\" :{\"UpdateDate\":\"T\"}" and the trailing comma is kept.
							idxStart = line.indexOf("\"Cache\"");
							idxEnd = line.indexOf("\"UpdateDate\"", idxStart);
							if (idxStart >= 0 && idxEnd > idxStart && idxEnd - idxStart < 15) {
								idxEnd = line.indexOf("}", idxStart);
								if (idxEnd > idxStart) {
									updateUpdateDate = true;
									line = line.substring(0, idxStart) + "\"Cache\" :{\"UpdateDate\":\"" + updateTime + "\"}" + line.substring(idxEnd + 1);
								}
							}
						}
					}

					if(bFindFields && bFindRows) sw.Write(line+"\n");
					else{
						buff.append(line+"\n");
						if(line==null) continue;

						if(!bFindFields && (line.indexOf("Fields")>=0 || line.indexOf("<Fields")>=0 )) {
							bFindFields=true;
							
							if(bFindRows) {
								sw.Write(buff.toString());buff.delete(0, buff.length());
							}
						}

						if(!bFindRows && (line.indexOf("RootRow")>=0  || line.indexOf("<Rows")>=0)) {
							bFindRows=true;
							
							if(bFindFields){
								sw.Write(buff.toString());buff.delete(0, buff.length());
							}
						}
					}
				}

				reader.close();reader=null ;
				stream.close();stream=null ;
			}
			zipFile.close();zipFile=null ;
			buff = null;
			
			try{
				if(!bFindFields || !bFindRows){
					check = new File(filePath);
					if (check.exists() && check.isFile()) check.delete();
					check = null;
				}
			} catch (Exception e){

			}
			
			return bFindFields && bFindRows ;
		}
		catch(IOException ex){
			LogManager.WriteLog("TextFileHelper.WriteAllTextFromZipFile()", ex);
		}
		finally{
			if(zipFile!=null){
				try {
					zipFile.close();
				} catch (IOException e) {}
				zipFile=null ;
			}
		}
		return false ;
	}

	/**
	 * Streams every line of every entry, decoded as UTF-8, into sw without filtering. Returns true
	 * once all entries are written, and false if the file is missing or reading throws.
	 */
	public static boolean WriteAllTextFromZipFile(JsonWriter sw,String filePath){
		ZipFile zipFile=null ;
		BufferedReader reader=null ;
		try{
			File check = new File(filePath);
			if (!check.exists()) return false;
			
			zipFile= new ZipFile(filePath);
			Enumeration<? extends ZipEntry> entries=zipFile.entries();
		
			while(entries.hasMoreElements()){
				ZipEntry entry=entries.nextElement();
				InputStream stream=zipFile.getInputStream(entry);
				reader = new BufferedReader(new InputStreamReader(stream,"UTF-8"));
				String line = null;
				while ((line = reader.readLine()) != null) {
				    sw.Write(line+"\n");
				}
				reader.close();reader=null ;
				stream.close();stream=null ;
			}
			zipFile.close();zipFile=null ;
			return true ;
		}
		catch(IOException ex){
			LogManager.WriteLog("TextFileHelper.WriteAllTextFromZipFilterFile()", ex);
		}
		finally{
			if(zipFile!=null){
				try {
					zipFile.close();
				} catch (IOException e) {}
				zipFile=null ;
			}
		}
		return false ;
	}
	
	/**
	 * Decodes as UTF-8 and drops the final newline, so "a\nb\n" comes back as "a\nb". Any
	 * exception, including a missing file, returns "", the same result as an empty file.
	 */
	public static String ReadAllText(String filePath) {
		BufferedReader reader = null;

		try {
			String fullPath = filePath;
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fullPath), "UTF-8"));

			StringBuffer sbText = new StringBuffer();
			String line = null;

			while ((line = reader.readLine()) != null) {
				sbText.append(line + "\n");
			}

			if (sbText.length() > 0) sbText.delete(sbText.length() - 1, sbText.length());
			return sbText.toString();

		} catch (Exception ex) {
			return "";
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {}
			}
		}
	}

	public static String SafeReadAllText(String filePath) {
		// The time-of-day suffix down to milliseconds keeps the copy's name apart from the source
		// path.
		String fullPath = filePath + ".tmp_" + Utility.getFormatDate(new Date(), "HHmmssSSS");
		String strTxt = "";
		try {
			FileSystemHelper.CopyFile(filePath, fullPath);
			strTxt = ReadAllText(fullPath);
		} catch (Exception e1) {
			// copying failed: read the original file directly
			strTxt = ReadAllText(filePath);
		} finally {
			// Runs after both paths, so the temporary copy is removed whether or not the copy
			// succeeded.
			FileSystemHelper.RemoveFile(fullPath);
		}
		return strTxt;
	}

	public static Charset getFileCharset(File f) {
		// Order matters: the first charset whose probe succeeds wins, so US-ASCII is preferred
		// over UTF-8 for pure ASCII content. An empty file matches none of them and null is
		// returned.
		String supportCodeset[]= {"US-ASCII","UTF-8","EUC-KR","ISO-8859-1","UTF-16BE","UTF-16LE","UTF-16"};
		Charset charset=null ;
		
		for (String charsetName : supportCodeset) {
			charset = detectCharset(f, Charset.forName(charsetName));
			if (charset != null) {
				break;
			}
		}
		return charset ;
	}

	// returns true : charset is correct
	// returns false: charset is corrupted
	private static boolean identify(byte[] bytes, CharsetDecoder decoder) {

		try  {
			decoder.decode(ByteBuffer.wrap(bytes));
		} catch (CharacterCodingException e) {
			return false;
		}

		return true;
	}

	private static Charset detectCharset(File f, Charset charset) {
		try {
			BufferedInputStream input = new BufferedInputStream(new FileInputStream(f));

			CharsetDecoder decoder = charset.newDecoder();
			decoder.reset();

			byte[] buffer = new byte[512];
			boolean identified = false;
			// read runs before the identified test, and identification stops at the first 512-byte
			// chunk that decodes. Every decode is given the whole buffer, so a short final read is
			// checked together with bytes left from the previous chunk.
			while ((input.read(buffer) != -1) && (!identified)) {
				identified = identify(buffer, decoder);
			}

			input.close();

			if (identified) {
				return charset;
			} else {
				return null;
			}

		} catch (Exception e) {
			return null;
		}
	}
}
