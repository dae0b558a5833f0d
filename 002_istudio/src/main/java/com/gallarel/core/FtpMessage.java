package com.gallarel.core;

import com.gallarel.common.CLoger;
import com.gallarel.common.XMatrix;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * Copies a file to the second web server (WEB_DOUBLEARCH 3: FTP, 4: SFTP) as FTP_ROOT/remoteFolder/remoteName,
 * creating missing folders; FTP_ROOT is taken from the login folder unless it starts with "/".
 * Host, ports and account come from the settings FTP_HOST, FTP_PORT, SFTP_PORT, FTP_USER, FTP_PASSWORD, FTP_ROOT;
 * the SFTP server's host key must be listed in SFTP_KNOWN_HOSTS (default ~/.ssh/known_hosts).
 */
public class FtpMessage
{
	private CLoger loger = new CLoger();

	/** FTP; false (logged) on failure. */
	public boolean doFtp2(String localFile, String remoteFolder, String remoteName)
	{
		FTPClient ftp = new FTPClient();
		try (InputStream in = new FileInputStream(localFile))
		{
			ftp.connect(XMatrix.get("FTP_HOST", "127.0.0.1"), Integer.parseInt(XMatrix.get("FTP_PORT", "21")));
			if (!ftp.login(XMatrix.get("FTP_USER", ""), XMatrix.get("FTP_PASSWORD", "")))
				throw new Exception("login refused: " + ftp.getReplyString());
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			if (remotePath(remoteFolder).startsWith("/"))
				ftp.changeWorkingDirectory("/");
			for (String dir : remotePath(remoteFolder).split("/"))
			{
				if (dir.length() == 0)
					continue;
				if (!ftp.changeWorkingDirectory(dir) && !(ftp.makeDirectory(dir) && ftp.changeWorkingDirectory(dir)))
					throw new Exception("cannot enter " + dir + ": " + ftp.getReplyString());
			}
			if (!ftp.storeFile(remoteName, in))
				throw new Exception("store refused: " + ftp.getReplyString());
			ftp.logout();
			return true;
		}
		catch (Exception e)
		{
			loger.error("FtpMessage.doFtp2() - " + localFile + " : " + e.getMessage());
			return false;
		}
		finally
		{
			try { if (ftp.isConnected()) ftp.disconnect(); } catch (Exception e) { }
		}
	}

	/** SFTP; false (logged) on failure. */
	public boolean doSFtp(String localFile, String remoteFolder, String remoteName)
	{
		Session session = null;
		ChannelSftp sftp = null;
		try
		{
			// The server's host key must be listed in the known hosts file (SFTP_KNOWN_HOSTS).
			JSch jsch = new JSch();
			jsch.setKnownHosts(XMatrix.get("SFTP_KNOWN_HOSTS", "~/.ssh/known_hosts"));
			session = jsch.getSession(XMatrix.get("FTP_USER", ""), XMatrix.get("FTP_HOST", "127.0.0.1"), Integer.parseInt(XMatrix.get("SFTP_PORT", "22")));
			session.setPassword(XMatrix.get("FTP_PASSWORD", ""));
			session.setConfig("StrictHostKeyChecking", "yes");
			session.connect();
			sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect();
			if (remotePath(remoteFolder).startsWith("/"))
				sftp.cd("/");
			for (String dir : remotePath(remoteFolder).split("/"))
			{
				if (dir.length() == 0)
					continue;
				try { sftp.cd(dir); } catch (Exception e) { sftp.mkdir(dir); sftp.cd(dir); }
			}
			sftp.put(localFile, remoteName);
			return true;
		}
		catch (Exception e)
		{
			loger.error("FtpMessage.doSFtp() - " + localFile + " : " + e.getMessage());
			return false;
		}
		finally
		{
			if (sftp != null) sftp.disconnect();
			if (session != null) session.disconnect();
		}
	}

	private String remotePath(String remoteFolder)
	{
		String root = XMatrix.get("FTP_ROOT", "");
		return ((root.length() > 0 ? root + "/" : "") + (remoteFolder == null ? "" : remoteFolder)).replace('\\', '/');
	}
}
