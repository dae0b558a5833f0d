/*
 * Static helpers that join paths, create folder chains, delete files and folder trees, copy a file
 * through channels, wait for a file lock, and pack or unpack zip archives. Most methods catch
 * their own exceptions, log them through LogManager and report failure by returning false or
 * nothing, while ZipFiles and UnZipFiles log and rethrow. ZipFile and CopyFile call CreateFolder
 * on the target first so that missing parent folders exist. UnZipFiles builds each entry's output
 * path with PathCombine. Streams are closed on the success path and again in finally blocks, where
 * close errors are ignored.
 */
package com.gallarel.olap.data.io;

import com.gallarel.olap.data.LogManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Stack;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 파일/폴더 생성, 삭제, 복사, 압축 관련 메소드 모음.
 */
public class FileSystemHelper {
	/**
	 * Chunk size in bytes for the zip read and write loops and for the buffered streams around
	 * them.
	 */
	private final static int ZIP_BUFFER=2048;
	/**
	 * Joins two path parts with one separator by dropping one trailing separator from pathA and
	 * one leading separator from pathB, so "/data/" and "/x.zip" give "/data/x.zip". Only one
	 * separator is stripped on each side, and neither argument may be null.
	 */
	public static String PathCombine(String pathA, String pathB)
	{
		if(pathA.endsWith(File.separator))
		{
			pathA = pathA.substring(0,pathA.length()-1);
		}
		if(pathB.startsWith(File.separator))
		{
			pathB = pathB.substring(1);
		}
		
		return pathA + File.separator + pathB;
		
	}
	/**
	 * Folder 를 만든다. isContainFileName 이 True 일때는 파일경로이므로 파일명은 제외한다.
	 * 없는 상위 폴더도 함께 만든다.
	 */
	public static void CreateFolder(String path ,boolean isContainFileName)
	{
		try
		{
			String sep = File.separator;
			File f = null;
			int pos = path.lastIndexOf(sep);
			
			// A path with no separator returns without creating anything.
			if(pos < 0)
				return;
			
			// The part after the last separator is taken as the file name and cut off, so only its
			// folder is created.
			if(isContainFileName)
				path = path.substring(0,pos);
			f = new File(path);
			if (f.exists()) 
				return;
			//상위 폴더를 Stack 에담는다.
			Stack<String> paths = new Stack<String>();
			// Walks up, pushing each missing segment, until an existing ancestor is found. For
			// "/a/b/c" with only "/a" present, the stack gets "c" then "b", and path ends as "/a".
			do
			{
				pos = path.lastIndexOf(sep);
				if(pos >= 0)
				{
					String temp = path.substring(pos + 1,path.length());
					
					paths.push(temp);
					path = path.substring(0,pos);
				}
				else 
				{
					// No separator is left, so the remaining leading segment is created directly
					// as a relative folder and the walk stops.
					CreateFolder(path);
					break;
				}
				
				//폴더가 존재하면 종료한다.
				f = new File(path);
				if (f.exists()) 
					break;
				
			}while(path.length() > 0);
			
			// Segments pop in reverse push order, so each parent is created before its child:
			// "/a/b" and then "/a/b/c".
			while(!paths.isEmpty() )
			{
				//Stack 에서 꺼내면서 차례대로 더해 나간다.
				path +=  sep + paths.pop();
				f = new File(path);
				if (!f.exists()) 
					CreateFolder(path);
			}
		}
		catch(Exception ex)
		{
			LogManager.WriteLog("CreateFolder.Error()", ex);
		}
	}
	/**
	 * 폴더가 없으면 생성한다.
	 * @param path
	 */
	public static void CreateFolder(String path)
	{
		try
		{
			File f = new File(path);
		    // mkdir creates only one level, so the parent must already exist, and any failure is
		    // swallowed silently.
		    if (!f.exists() || !f.isDirectory()) 
		    {
		    	new File(path).mkdir();
		    }
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * frequency and totalTime are milliseconds. Every failed attempt, whether it throws or tryLock
	 * returns null, sleeps and counts toward totalTime. Returns null on timeout or
	 * interruption.
	 */
	public static FileLock WaitForLock(FileChannel channel ,int frequency, int totalTime) throws Exception
	{
		// tryLock does not block, so the loop polls. With frequency 100 and totalTime 1000 there
		// are at most ten attempts, because the tenth sleep brings waited to 1000.
		int waited = 0;
		FileLock lock = null;
		try
		{
			do
			{
				try
				{
				    lock = channel.tryLock();
				    if (lock != null) 
				      break;
				}
				catch(Exception ex)
				{
				}
				Thread.sleep(frequency);
				waited += frequency;
				if (waited >= totalTime) 
					return null;
			}
			while(true);
		}
		catch(Exception ex)
		{
			return null;
		}
		return lock;
	}
	
	/**
	 * File Delete
	 * @param filePath
	 */
	public static boolean RemoveFile(String filePath)
	{
		boolean result = false;
		try
		{
			File f = new File(filePath);
			// Only regular files are deleted, so a missing path or a directory leaves result
			// false.
			if (f.exists() && f.isFile()) 
			{
				result = f.delete();
			}
		}
		catch(Exception ex)
		{
			LogManager.WriteLog("FileSystemHelper.RemoveFile()", ex);
			result = false;
		}
		return result;
	}
	/**
	 * Deletes a folder tree depth-first: files are deleted, subfolders are removed by recursion,
	 * and the folder itself is deleted last. Delete results are not checked, so an undeletable
	 * file leaves its folders in place with no error. callerName only labels the log lines.
	 */
	public static void RemoveFolder(File folder,String callerName)
	{
		
		try
		{
			LogManager.WriteLog("FileSystemHelper.RemoveFolder("+callerName+")="+folder.getAbsolutePath());
			
			// A plain file or a missing path is left alone, since only directories are handled
			// here.
			if(!folder.isDirectory())
			{
				return;
			}
			//해당 폴더에 대하여 리스트를 얻는다.
			File tmpF;
			File[] list = folder.listFiles();

			// listFiles gives null on an I/O error, and then only the final delete of the folder
			// itself is tried.
			if (list != null) {
				for (int i = list.length - 1; i >= 0; i--) 
				{
					tmpF = list[i];
					if(tmpF.isDirectory())
					{
						//재귀호출
						RemoveFolder(tmpF,callerName);
					}
					else
					{
						tmpF.delete();
					}
				}
			}
			folder.delete();
			
		}
		catch(Exception ex)
		{
			LogManager.WriteLog("FileSystemHelper.RemoveFolder("+callerName+")", ex);
		}
		
	}
	public static void RemoveFolder(String folderName,String callerName)
	{
		RemoveFolder( new File(folderName),callerName);
	}	
	/**
	 * Compresses one source file into a new archive at target that holds a single entry called
	 * name. It returns false after logging on any failure.
	 */
	public static boolean ZipFile(String source, String target,String name)
	{
	
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		int count;
		try 
		{
			CreateFolder(target,true);
			FileOutputStream dest = new FileOutputStream(target);
			out = new ZipOutputStream(new BufferedOutputStream( dest));
			byte data[] = new byte[ZIP_BUFFER];
			FileInputStream fi = new FileInputStream(source);

		    origin = new BufferedInputStream(fi, ZIP_BUFFER);
		    
		    ZipEntry entry = new ZipEntry(name);
			out.putNextEntry(entry);
			while((count = origin.read(data, 0, ZIP_BUFFER)) != -1) {
			   out.write(data, 0, count);
			}
			// The streams are nulled after closing on success, so the finally block does not close
			// them a second time.
			origin.close();
			out.close();
			origin = null;
			out = null;
			return true;
		}
		catch(  Exception e) 
		{
			LogManager.WriteLog("FileSystemHelper.ZipFile()", e);
			return false;
		}
		finally
		{
			try
			{
				if(origin != null) origin.close();

			}
			catch(Exception e)
			{}
			try
			{
				if(out != null) out.close();		
			}
			catch(Exception e){}
		}
	}
	/**
	 * Every entry is written to the same target path, so after several entries the file holds the
	 * bytes of the last one. It returns true on success and false after logging.
	 */
	public static boolean UnZipFile(String source, String target) {
		BufferedOutputStream dest = null;
		ZipInputStream zis = null;
		int count;
		
		try 
		{
		  FileInputStream fis = new FileInputStream(source);
		
		  zis =new ZipInputStream(new BufferedInputStream(fis));
		  ZipEntry entry;
		  while((entry = zis.getNextEntry()) != null  ) 
		  {
	
		      byte[] bytes = new byte[ZIP_BUFFER];
	
		      FileOutputStream fos = new FileOutputStream(target);
		      dest= new BufferedOutputStream(fos, ZIP_BUFFER);
		      while ((count = zis.read(bytes, 0, ZIP_BUFFER)) != -1) 
		      {
		         dest.write(bytes, 0, count);
		      }
		      dest.flush();
		      dest.close();
		      dest = null;
		  }
		  zis.close();
		  zis = null;
		  return true;
		} 
		catch(Exception e) {
			LogManager.WriteLog("FileSystemHelper.unZipFile()", e);
		}
		finally
		{
			try
			{
				if(zis != null) zis.close();
			}
			catch(Exception e)
			{}
			try
			{
				if(dest != null) dest.close();		
			}
			catch(Exception e){}
		}
		return false;
	}
	/**
	 * Entry names come from fileNames at the same index when fileNames is non-empty, so that array
	 * must then be at least as long as files; otherwise each file's own name is used. An existing
	 * target or a missing source throws IOException, which is logged and rethrown.
	 */
	public static boolean ZipFiles(String[] files,String[] fileNames,String target) throws Exception
	{
	
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		int count;
		try 
		{
			// 만일 압출파일이 존재하면, 에러로 종료한다.
			File pathFile = new File(target);
			if(pathFile.exists() )
			{
				throw new IOException("[ZipFile] Target file exists. :" + target);
			}
				
			FileOutputStream dest = new FileOutputStream(target);
			out = new ZipOutputStream(new BufferedOutputStream( dest));
			byte data[] = new byte[ZIP_BUFFER];
			FileInputStream fi ;
			for(int i = 0 ; i < files.length;i++)
			{
				final String source = files[i];
				pathFile = new File(source);
				//존재하지않으면, 종료한다.
				if(!pathFile.exists() )
				{
					throw new IOException("[ZipFile] File not found :" + source);
				}
				fi = new FileInputStream(source);
				origin = new BufferedInputStream(fi, ZIP_BUFFER);
		    
				// The inner finally closes this file's streams even when copying it fails, before
				// the outer catch rethrows.
				try
				{
					ZipEntry entry ;
					if(fileNames != null && fileNames.length > 0)
						entry = new ZipEntry(fileNames[i]);
					else
						entry = new ZipEntry(pathFile.getName());
					
					out.putNextEntry(entry);
					while((count = origin.read(data, 0, ZIP_BUFFER)) != -1) {
					   out.write(data, 0, count);
					}
					origin.close();
					fi.close();
				}
				finally
				{
					try
					{
						if(origin != null) origin.close();
		
					}catch(Exception e){}
					try
					{
					if(fi != null ) fi.close();						
					}
					catch(Exception e){}

				}
			}
			out.close();
			origin = null;
			out = null;
			return true;
		}
		catch( Exception e) 
		{
			LogManager.WriteLog("FileSystemHelper.ZipFiles()", e);
			throw e;
		}
		finally
		{
			try
			{
				if(origin != null) origin.close();

			}catch(Exception e){}
			try
			{
				if(out != null) out.close();		
			}catch(Exception e){}
		}
	}
	
	/**
	 * Extracts every entry under targetFolder and returns the paths of the files written.
	 * Directory entries are created but not listed.
	 */
	public static Vector<String>  UnZipFiles(String source, String targetFolder) throws Exception 
	{
		BufferedOutputStream dest = null;
		ZipInputStream zis = null;
		int count;
		Vector<String> result = new Vector<String>();
		try 
		{
		  
		  FileInputStream fis = new FileInputStream(source);
			
		  zis =new ZipInputStream(new BufferedInputStream(fis));
		  ZipEntry entry;
		  // The canonical base ends with a separator, so a sibling such as "/out2" does not pass
		  // the prefix check meant for "/out".
		  String baseDir = new File(targetFolder).getCanonicalPath();
		  if(!baseDir.endsWith(File.separator))
			  baseDir += File.separator;
		  while((entry = zis.getNextEntry()) != null  ) 
		  {
	
		      byte[] bytes = new byte[ZIP_BUFFER];
		      String newPath = PathCombine(targetFolder,entry.getName());
		      // 대상 폴더 밖으로 나가는 엔트리는 거부한다.
		      if(!new File(newPath).getCanonicalPath().startsWith(baseDir))
		    	  throw new IOException("[UnZipFiles] Entry is outside of target folder :" + entry.getName());
		      if(entry.isDirectory())
		      {
		    	  CreateFolder(newPath);
		    	  continue;
		      }
	
		      FileOutputStream fos = new FileOutputStream(newPath);
		      dest= new BufferedOutputStream(fos, ZIP_BUFFER);
		      while ((count = zis.read(bytes, 0, ZIP_BUFFER)) != -1) 
		      {
		         dest.write(bytes, 0, count);
		      }
		      dest.flush();
		      dest.close();
		      dest = null;
		      result.add(newPath);
		  }
		  zis.close();
		  zis = null;
		  return result;
		} 
		catch( Exception e) {
			LogManager.WriteLog("FileSystemHelper.unZipFile()", e);
			throw e;
		}
		finally
		{
			try
			{
				if(zis != null) zis.close();
			}
			catch(Exception e)
			{}
			try
			{
				if(dest != null) dest.close();		
			}
			catch(Exception e){}
		}
	}


	/**
	 * 파일을 복사한다. 대상 폴더가 없으면 만들고, 대상 파일이 있으면 지운 뒤 복사한다.
	 */
	public static boolean CopyFile(String from, String to) {
		FileChannel fChannel = null;
		FileInputStream fFile = null;
		
		FileChannel wChannel = null;
		FileOutputStream wFile = null;
		try
		{
			File f = new File(from);
			if (!f.exists() || !f.isFile()) 
				return false;
			// Target folders are created and any existing target file is removed before copying
			// starts.
			CreateFolder(to,true);
			
			RemoveFile(to);
			
			LogManager.WriteLog("FileSystemHelper.Copy(START)", from);
			
			fFile = new FileInputStream(from);
			fChannel = fFile.getChannel();

			wFile = new FileOutputStream(to);
			wChannel = wFile.getChannel();
			long size = fChannel.size();
			long done = 0;
			// transferTo may move fewer bytes than asked, so it is repeated from the new offset
			// until size bytes are done. A call that moves nothing throws, which keeps the loop
			// from spinning forever.
			while (done < size)
			{
				long n = fChannel.transferTo(done, size - done, wChannel);
				if (n <= 0)
					throw new IOException("[CopyFile] Copy incomplete :" + to);
				done += n;
			}
			
			
			if (fChannel != null) {
				fChannel.close();
				fChannel = null;
			}
			if (fFile != null) {
				fFile.close();
				fFile = null;
			}
			if(wChannel != null)
			{
				wChannel.close();
				wChannel = null;
			}
			if(wFile != null)
			{
				wFile.close();
				wFile = null;
			}
			
			LogManager.WriteLog("FileSystemHelper.Copy(END)", to);
			
		} 
		catch (java.io.IOException e) 
		{
			LogManager.WriteLog("FileSystemHelper.CopyFile(IOException)", e);
			return false;
		}
		catch (Exception e) 
		{
			LogManager.WriteLog("FileSystemHelper.CopyFile(Exception)", e);
			return false;
		}
		finally 
		{
			try 
			{
				if(fChannel != null)
				{
					fChannel.close();
					fChannel = null;
				}
			}
			catch (Exception e) 
			{
			}
			try 
			{
				if(fFile != null)
				{
					fFile.close();
					fFile = null;
				}
			} 
			catch (Exception e) 
			{
			}
			try 
			{
				if(wChannel != null)
				{	
					wChannel.close();
					wChannel = null;
				}
			}
			catch (Exception e) 
			{
			}
			try 
			{
				if(wFile != null)
				{		
					wFile.close();
					wFile = null;
				}
			} 
			catch (Exception e) 
			{
			}
		}
		return true;
	}

}
