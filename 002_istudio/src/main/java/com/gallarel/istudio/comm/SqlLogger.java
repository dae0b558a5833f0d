/*
 * Collects the log text of one SQL execution in a buffer. In debug mode it appends that text to a
 * per-user log file and records, in a separate offset file, where the text starts and how long it
 * is. writeSqlExecLog resets the buffer with the SQL, and writeSqlExecEndLog or
 * writeSqlExceptionLog then add a closing line and flush everything through writeLog, so calls
 * must come in that order. getSqlLog later finds the key's offset line, seeks into the log file
 * and reads the text back, then deletes old files. Both files are discarded together once the log
 * grows past 10 MB.
 */
package com.gallarel.istudio.comm;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.util.CommUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SqlLogger {
	
	/**
	 * Written as the first field of each offset line, and the value getSqlLog searches for when
	 * reading an entry back.
	 */
	private String ukey					= null;
	/**
	 * Part of both file names, so all keys of one user share one log file and one offset file.
	 */
	private String userCode				= null;
	/**
	 * When false, writeLog returns before touching any file.
	 */
	private boolean isDebugMode			= false;
	
	/**
	 * Text of the current execution. Only writeSqlExecLog clears it, so each later append and
	 * write keeps the earlier lines of the same run.
	 */
	private StringBuffer log_str		= null;
	/**
	 * Field separator in the offset file; getSqlLog splits on it with String.split, which reads it
	 * as a regular expression.
	 */
	private String delimeter			= "<@t@>";
	private String newline				= System.getProperty("line.separator");
	/**
	 * Used both to encode the log when writing and to decode it in getSqlLog.
	 */
	private String fileEncoding			= "UTF-8";
	private StudioLogger loger			= new StudioLogger();

	public SqlLogger(String _ukey, String _userCode, boolean _isDebugMode) {
		this.ukey		= _ukey;
		this.userCode	= _userCode;
		this.isDebugMode= _isDebugMode;
		
		this.log_str	= new StringBuffer();
	}
	
	private String getLogFolder() {
		return XMatrix.PATH_LOGERPATH + File.separator + "logs" + File.separator + "sql_log";
	}
	/**
	 * For user U1 and ext ".log" this gives <folder>/sqllog-U1.log. The sql_log folder is created
	 * if missing, but mkdir creates only that last level, so its parent must already exist.
	 */
	private String getLogFilePath(String ext) {
		String folder_path = getLogFolder();
		File folder = new File(folder_path);
		if (!folder.exists()) {
			folder.mkdir();
		}
		return folder_path + File.separator + "sqllog-" + this.userCode + ext;
	}
	private String getLogFilePath() {
		return getLogFilePath(".log");
	}
	private String getOffsetFilePath() {
		return getLogFilePath("-offset.log");
	}
	
	public void writeLog() {
		PrintWriter writer = null;
		
		try {
			// 디버깅 모드가 아닐 경우 Sql 로그를 출력 하지 않는다.
			if (!isDebugMode) return ;
			
			// Character count of the buffer, stored as the entry length; getSqlLog compares it
			// with the character counts of the lines it reads back.
			long len	= log_str.length();
			long fileSize = 0;
			
			// 파일 체크 및 로그기록
			String filepath = getLogFilePath();
			File logfile	= new File(filepath);
			loger.debug(ukey, "SqlLogger.writeLog() filePath : " + filepath);
			
			String offsetfilepath = getOffsetFilePath();
			File offsetfile	= new File(offsetfilepath);
			loger.debug(ukey, "SqlLogger.writeLog() offsetFilePath : " + offsetfilepath);
			
			// 로그 파일 크기 체크
			checkFileSize(logfile, offsetfile);
			// Read after checkFileSize, so if the files were just deleted the offset is 0 and
			// matches the fresh offset file. This byte length before the append is where the entry
			// begins.
			fileSize		= logfile.length();
			
			
			// Append mode puts the entry directly after the fileSize bytes measured above.
			writer = new PrintWriter ( new OutputStreamWriter( new FileOutputStream(logfile, true), fileEncoding));
			writer.write(log_str.toString());
			writer.close();
			
			// offset 파일에 "ukey<구분자>시작위치<구분자>길이" 형식으로 기록
			writer = new PrintWriter ( new OutputStreamWriter( new FileOutputStream(offsetfile, true), fileEncoding));
			// With a 200-byte log file and a 50-character buffer, key K1 produces the line
			// K1<@t@>200<@t@>50.
			writer.write(ukey);
			writer.write(delimeter);
			writer.write(Long.toString(fileSize));
			writer.write(delimeter);
			writer.write(Long.toString(len));
			writer.write(newline);
			writer.close();
			
		} catch (FileNotFoundException e) {
			loger.error("StudioAgentLogger.setSqlExecLog() - " + e.toString());
			
		} catch (UnsupportedEncodingException e) {
			loger.error("StudioAgentLogger.setSqlExecLog() - " + e.toString());
			
		}  finally {
			// Also runs when an exception is thrown before either close above; closing a
			// PrintWriter that is already closed has no effect.
			if (writer != null) {
				writer.flush();
				writer.close();
				writer = null;
			}
		}
	}
	public void writeSqlExecLog(String sql) {
		// Resets the buffer so the entry holds only this execution's start line and SQL.
		log_str.setLength(0);
		log_str.append(CommUtil.getTime(ukey)).append("Stert execute - ").append(newline)
			   .append(sql).append(newline);
	}
	public void writeSqlExceptionLog(String msg) {
		// Appends the error line and writes the whole buffer, including the start line and SQL, as
		// one entry.
		log_str.append(CommUtil.getTime(ukey)).append(msg).append(newline);
		writeLog() ;
	}
	public void writeSqlExecEndLog() {
		// Appends the end line and writes the start line, SQL and end line together as one entry.
		log_str.append(CommUtil.getTime(ukey)).append("End execute").append(newline);
		writeLog();
	}
	
	public String getSqlLog() throws iStudioException, IOException, ParseException {
		StudioLogger loger	= new StudioLogger();
		BufferedReader br	= null;
		RandomAccessFile raf= null;
		String[] offset_info= null;
		StringBuffer logstr	= new StringBuffer();

		try{
			// ukey 에 해당하는 offset 정보 조회
			br	= new BufferedReader(new FileReader(getOffsetFilePath()));
			String s = "";
			// Keeps the first line whose text begins with ukey; if none does, the loop ends with s
			// set to null.
			while ((s = br.readLine()) != null) {
				if (s.indexOf(ukey) == 0 ) break;
			}
			br.close();
			// Null means the key was never written, or its offset file was removed by the size or
			// age cleanup.
			if (s==null || s.length() <= 0) {
				throw new iStudioException("[step1] SqlLog info - No results found." );
			}

			loger.debug(ukey, "SqlLogger.getSqlLog() - offset info : " + s);
			
			// A valid line splits into exactly three parts: the key, the start byte and the
			// length.
			offset_info = s.split(delimeter);
            if (offset_info.length != 3) {
				throw new iStudioException("[step2] SqlLog info - Error" );
			}
            
			// A non-numeric field throws NumberFormatException, which passes by the catch blocks
			// below; only the finally block runs.
			long offset = Long.parseLong(offset_info[1]);
            long length = Long.parseLong(offset_info[2]);
            
    		int defaultBufferSize = 1024;
			raf	= new RandomAccessFile(getLogFilePath(), "r");
			// The FileInputStream built on raf's descriptor shares its file position, so reading
			// starts at the entry's offset.
			raf.seek(offset);
            br = new BufferedReader(new InputStreamReader(new FileInputStream(raf.getFD()), fileEncoding), defaultBufferSize);
            
            s = "";
            long len = 0;
            // Lengths are summed without line separators, and the loop stops on the first line
            // that pushes the sum past the stored length. With length 50 and lines of 30, 15 and
            // 20 characters, the first two are kept and the third ends the loop.
            while((s = br.readLine()) !=null){
                len += s.length();
                if (length < len) break;
                logstr.append(s).append(newline);
            }

            br.close();
            raf.close();
            br	= null;
            // Nulling both keeps the finally block from closing them again. The old-file cleanup
            // that follows runs only after a successful read.
            raf	= null;
            
            // 7일이 지난 로그 파일은 삭제한다.
            removeOldLogFile();
            
		} catch (FileNotFoundException e) {
			// Each handler logs the message and rethrows, so the caller still receives the
			// original exception.
			loger.error("SqlLogger.getSqlLog() - " + e.getMessage());
			throw e;
			
		} catch (IOException e) {
			loger.error("SqlLogger.getSqlLog() - " + e.getMessage());
			throw e;
			
		} catch (ParseException e) {
			loger.error("SqlLogger.getSqlLog() - " + e.getMessage());
			throw e;
			
		} catch (iStudioException e) {
			loger.error("SqlLogger.getSqlLog() - " + e.getMessage());
			throw e;
			
		} finally {
			try {
				// Closes whatever an exception left open; errors from close are ignored here.
				if (br != null) br.close();
				if (raf != null) raf.close();

			} catch (IOException e) {}
		}
		
		return logstr.toString();
	}
	
	protected void checkFileSize( File logFile , File offsetFile) {
		// 파일용량이 10MB를 넘어가면 삭제 처리
		if (logFile.exists() && logFile.isFile() ) {
			// 10 MB is 10485760 bytes. The offset file is deleted with the log because its offsets
			// would point into the deleted file.
			if (logFile.length() > (1024 * 1024 * 10)) {
				loger.debug(ukey, "SqlLogger.checkFileSize() - delete " + logFile.getPath());
				loger.debug(ukey, "SqlLogger.checkFileSize() - delete " + offsetFile.getPath());
				logFile.delete();
				offsetFile.delete();
			}
		}
	}

	/**
	 * 수정일이 지정된 기간을 넘어가는 로그 파일을 삭제 처리 한다.(7일)
	 * @throws ParseException
	 */
	private void removeOldLogFile() throws ParseException {
		// Covers every file in the sql_log folder, both log and offset files, for all users.
		File logFolder = new File(getLogFolder());
		if (!logFolder.exists() || !logFolder.isDirectory()) return ;
		
		File[] fList	= logFolder.listFiles();
		if ( fList == null) return ;
		
		// Today and each file's modification time are both cut to the day, so only calendar days
		// count, not hours.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    String now	= sdf.format(new Date() );
	    Date today	= sdf.parse(now);
	    
		for (File file : fList) {
			if (file.isFile()) {
				// Formatting lastModified and parsing it back gives midnight of that day in the
				// default time zone.
				Date d = sdf.parse(sdf.format(Long.valueOf(file.lastModified())));
		        if (checkOldFile(d, today) ) {
					loger.debug(ukey, "SqlLogger.removeOldLogFile() - delete " + file.getPath());
					file.delete();
					
				}
			}
		}
	}
	private boolean checkOldFile(Date d, Date today) throws ParseException {
				
		// Only earlier days count; a file dated today or later is kept.
		if (today.compareTo(d) > 0) {
			long diff = today.getTime() - d.getTime();
			// A file from day 3 with today on day 10 gives 7 and is deleted; a file from day 4
			// gives 6 and stays.
			long diffDays = diff / (24 * 60 * 60 * 1000);
			if (diffDays >= 7) return true;;
		}
		
		return false;
	}
	
	/**
	 * Inserts content into a file at a byte offset. It copies the tail after the offset to a side
	 * file, truncates at the offset, writes the content, then copies the tail back after it. A
	 * file holding 0123456789 with offset 5 and AAA becomes 01234AAA56789. Any exception is
	 * ignored.
	 */
	public void test() {
		try {
			String filename = "C:\\temp\\test.txt";
			int offset = 5;
			String content = "AAA";
			RandomAccessFile r = new RandomAccessFile(filename, "rw");
			RandomAccessFile rtemp = new RandomAccessFile(filename + "Temp", "rw");
			
			long fileSize = r.length();
			FileChannel sourceChannel = r.getChannel();
			FileChannel targetChannel = rtemp.getChannel();
			
			sourceChannel.transferTo(offset, (fileSize - offset), targetChannel);
			
			sourceChannel.truncate(offset);
			r.seek(offset);
			r.write(content.getBytes());
			
			long newOffset = r.getFilePointer();
			targetChannel.position(0L);
			sourceChannel.transferFrom(targetChannel, newOffset, (fileSize - offset));
			
			sourceChannel.close();
			targetChannel.close();
			rtemp.close();
			r.close();
		} catch (Exception e) {}
		
	}
	
	/**
	 * Performs the same insertion as test, but prints the exception message instead of ignoring
	 * it.
	 */
	public static void main_bak(String[] args) {
		String filename = "C:\\temp\\test.txt";                    //  파일이름
		int offset = 5;                                     //  파일 내에서 데이타를 추가할 위치 offset 
		String content = "AAA";                             //  추가할 내용
		RandomAccessFile r = null;                          //  읽을 파일
		RandomAccessFile rtemp = null;                     //  읽을 파일의 임시파일 (읽었던 데이타를 임시로 저장할 곳)
		try {
		    r = new RandomAccessFile(filename, "rw");
		    rtemp = new RandomAccessFile(filename + "Temp", "rw");
		 
		    long fileSize = r.length();                    //  읽을 파일의 크기
		    FileChannel sourceChannel = r.getChannel();    //  읽을 파일의 채널
		    FileChannel targetChannel = rtemp.getChannel();//  임시 파일의 채널

			//  임시파일에 offset 이후 추가될 부분부터 끝까지 복사(백업)한다.
		    sourceChannel.transferTo(offset, (fileSize - offset), targetChannel);
		 
			//  offset 이후를 잘라내고 내용을 적어준다.
		    sourceChannel.truncate(offset);
		    r.seek(offset);
		    r.write(content.getBytes());
		 
			//  위에서 추가한 내용 이후로 임시파일에 백업했던 내용을 추가한다.
		    long newOffset = r.getFilePointer();
		    targetChannel.position(0L);
		    sourceChannel.transferFrom(targetChannel, newOffset, (fileSize - offset));
		 
			//  자원해제
		    sourceChannel.close();
		    targetChannel.close();
		    rtemp.close();
		    r.close();
		} catch (Exception e) {
		    System.out.println(e.getMessage());
		}

	}
	/**
	 * Prints the character and byte lengths of a sample line. It then reads the file with the same
	 * length-limited loop as getSqlLog and prints each kept line and the file's byte length.
	 * RASeek is never seeked, so reading begins at byte 0.
	 */
	public static void main_bak2(String[] args) {
		try {			
			String sample = "AAA" + System.getProperty("line.separator");
			System.out.println(sample.length());
			System.out.println(sample.getBytes().length);

			String filename = "C:\\temp\\sqllog-c.txt";
			
			long offset = 332;
            long length = 332;
            
    		int defaultBufferSize = 1024;
			RandomAccessFile RASeek = new RandomAccessFile(filename, "r");
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(RASeek.getFD()), "UTF-8"), defaultBufferSize);
    		
            long len = 0;
            String s = "";
            while((s = br.readLine()) !=null){
            	len += s.length();
            	if (length < len) break;
            	System.out.println(s);
            }
            
            System.out.println(">>> " + RASeek.length());
            br.close();
			RASeek.close();
            
		} catch (Exception e) {
		    System.out.println(e.getMessage());
		}
	}
}
