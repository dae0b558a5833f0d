/*
 * Static file-system helpers: copying one file through NIO channels, counting or pruning the
 * oldest entries of a folder, and testing an extension against a comma-separated allow list. The
 * methods share no state and can be called in any order.
 */
package com.gallarel.istudio.comm.util;

import com.gallarel.istudio.comm.StudioLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtil {

	/**
	 * Copies a file.
	 * 
	 * @param from
	 *            String
	 * @param to
	 *            String
	 * @return boolean
	 */
	public static boolean copyFile(String from, String to) {
		StudioLogger loger = new StudioLogger();
		loger.debug("FileUtil.copyFile() : fromPath : " + from);
		loger.debug("FileUtil.copyFile() : toPath : " + to);

		FileChannel fChannel = null;
		FileInputStream fFile = null;
		FileChannel wChannel = null;
		FileOutputStream wFile = null;

		try {

			File f = new File(from);
			// A missing source or a directory returns false before anything is created at the
			// target.
			if (!f.exists() || !f.isFile())
				return false;

			File t = new File(to);
			File dir = t.getParentFile();
			if (!dir.exists()) {
				// mkdirs creates every missing ancestor of the target, not only its parent.
				dir.mkdirs();
			}

			fFile = new FileInputStream(from);
			fChannel = fFile.getChannel();

			wFile = new FileOutputStream(to);
			wChannel = wFile.getChannel();

			fChannel.transferTo(0, fChannel.size(), wChannel);

			// Streams are closed here on success and again, each guarded, in finally on failure;
			// nulling each one after closing keeps finally from closing it twice.
			if (fChannel != null) {
				fChannel.close();
				fChannel = null;
			}

			if (fFile != null) {
				fFile.close();
				fFile = null;
			}

			if (wChannel != null) {
				wChannel.close();
				wChannel = null;
			}

			if (wFile != null) {
				wFile.close();
				wFile = null;
			}

			return true;
		} catch (Exception e) {
			// Any failure is logged and reported as false rather than thrown.
			loger.error(e);
			return false;
		} finally {

			try {
				if (fChannel != null) {
					fChannel.close();
					fChannel = null;
				}
			} catch (Exception e2) {
			}

			try {
				if (fFile != null) {
					fFile.close();
					fFile = null;
				}
			} catch (Exception e2) {
			}

			try {
				if (wChannel != null) {
					wChannel.close();
					wChannel = null;
				}
			} catch (Exception e2) {
			}

			try {
				if (wFile != null) {
					wFile.close();
					wFile = null;
				}
			} catch (Exception e2) {
			}

		}

	}

	public static int getFileCount(String folderPath) {
		File dir = new File(folderPath);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			// Counts every entry, subfolders included; a path that is missing or not a folder
			// gives 0.
			return files.length;
		} else {
			return 0;
		}
	}

	public static void deleteOldFile(String folderPath, int deleteCount) {
		StudioLogger loger = new StudioLogger();
		File dir = new File(folderPath);
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			// Sorting by lastModified ascending puts the oldest entries first, so the loop removes
			// the deleteCount oldest.
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return Long.valueOf(f1.lastModified()).compareTo(
							Long.valueOf(f2.lastModified()));
				}
			});
			for (int i = 0; i < deleteCount; i++) {
				loger.debug("FileUtil.deleteOldFile() : " + files[i].getName());
				files[i].delete();
			}
		}
	}

	public static boolean checkAllowExt(String allowExt, String fileExt) {
		boolean chkExt = false;
		// Matching is exact and case-sensitive with no trimming: the list jpg,png accepts png, but
		// jpg, png does not, because its second item is " png".
		String[] allowExtList = allowExt.split(",");
		for (int i = 0; i < allowExtList.length; i++) {
			if (fileExt.equals(allowExtList[i])) {
				chkExt = true;
				break;
			}
		}
		return chkExt;
	}

}
