/*
 * Tests that drive the studio's upload, usage-log and SQL-log services over HTTP using the
 * StudioServer helpers post, postMultipart and query, then check the resulting files or database
 * rows. For the copy tests, an embedded Apache FtpServer or Apache SSHD SFTP server listens on
 * 127.0.0.1. Each test sets XMatrix.WEB_DOUBLEARCH to pick the copy mode and passes ports and the
 * password through system properties. reset puts the shared static XMatrix fields back after each
 * test, but it leaves the system properties set.
 */
package com.gallarel.istudio.service;

import static com.gallarel.istudio.StudioServer.post;
import static com.gallarel.istudio.StudioServer.postMultipart;
import static com.gallarel.istudio.StudioServer.query;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.subsystem.SubsystemFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import com.gallarel.common.XMatrix;

/** Uploads (with the copy to the second server by FTP/SFTP), the usage log and the SQL log. */
public class UploadAndLogServicesTest
{
	/**
	 * Five bytes are sent as every multipart file part and compared with what is written, so a
	 * limitSize of 4 is just below this size.
	 */
	private static final byte[] BYTES = "hello".getBytes(StandardCharsets.UTF_8);

	/**
	 * WEB_DOUBLEARCH and UPLOAD_FILTER are static and shared by all tests, so they are restored
	 * here to stop a copy mode or global filter from reaching the next test.
	 */
	@AfterEach
	public void reset()
	{
		XMatrix.WEB_DOUBLEARCH = 0;
		XMatrix.UPLOAD_FILTER = "";
	}

	@Test
	public void uploadStoresFileUnderReportPath() throws Exception
	{
		// folderName and saveName together place the file at PATH_REPORTPATH/UP/up1.txt, and a
		// JSON retCode of "1" marks the upload as accepted.
		assertTrue(upload("a.txt", "folderName", "UP", "saveName", "up1.txt").contains("\"retCode\":\"1\""));
		assertArrayEquals(BYTES, Files.readAllBytes(new File(XMatrix.PATH_REPORTPATH, "UP/up1.txt").toPath()));
	}

	@Test
	public void uploadRefusesExtensionAndSize() throws Exception
	{
		// The file is .txt but the allowed list is png,gif, so the refusal echoes the allowed list
		// in brackets.
		assertTrue(upload("a.txt", "folderName", "UP", "allowExt", "png,gif").contains("File not available. [png,gif]"));
		// The 5-byte body is over the 4-byte limit.
		assertTrue(upload("b.txt", "folderName", "UP", "limitSize", "4").contains("file size limit exceeded"));
		XMatrix.UPLOAD_FILTER = "png";
		// The request allows txt, yet the error lists [png], so the global UPLOAD_FILTER is what
		// gets applied and reported.
		assertTrue(upload("c.txt", "folderName", "UP", "allowExt", "txt").contains("File not available. [png]"));
	}

	@Test
	public void uploadCopiesToFtpServer() throws Exception
	{
		File home = Files.createTempDirectory("ftp").toFile();
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(freePort());
		sf.addListener("default", lf.createListener());
		BaseUser user = new BaseUser();
		user.setName("matrix");
		user.setPassword("pw");
		user.setHomeDirectory(home.getPath());
		// Without WritePermission the FTP user could not store the copied file.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		sf.getUserManager().save(user);
		FtpServer server = sf.createServer();
		server.start();
		try
		{
			System.setProperty("FTP_PORT", Integer.toString(lf.getPort()));
			System.setProperty("FTP_PASSWORD", "pw");
			// Mode 3 makes the upload also send the file over FTP to the port and password set
			// above.
			XMatrix.WEB_DOUBLEARCH = 3;
			assertTrue(upload("f.txt", "folderName", "UP/F", "saveName", "ftp.txt").contains("\"retCode\":\"1\""));
			// The copy keeps the relative path UP/F/ftp.txt under the FTP home, so the nested
			// folder has to be created on the remote side.
			assertArrayEquals(BYTES, Files.readAllBytes(new File(home, "UP/F/ftp.txt").toPath()));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void uploadCopiesToSftpServer() throws Exception
	{
		File root = Files.createTempDirectory("sftp").toFile();
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the server choose a free port, which getPort reports once it has started.
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator(new PasswordAuthenticator()
		{
			public boolean authenticate(String user, String password, ServerSession session)
			{
				return "matrix".equals(user) && "pw".equals(password);
			}
		});
		sshd.setSubsystemFactories(Collections.<SubsystemFactory>singletonList(new SftpSubsystemFactory()));
		// The SFTP file system is rooted at the temp directory, so remote paths such as
		// UP/sftp.txt resolve beneath root.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		sshd.start();
		try
		{
			System.setProperty("SFTP_PORT", Integer.toString(sshd.getPort()));
			System.setProperty("FTP_PASSWORD", "pw");
			XMatrix.WEB_DOUBLEARCH = 4;
			// a server whose host key is not known gets nothing
			File known = new File(root.getParentFile(), root.getName() + ".known_hosts");
			System.setProperty("SFTP_KNOWN_HOSTS", known.getPath());
			assertFalse(upload("s.txt", "folderName", "UP", "saveName", "sftp.txt").contains("\"retCode\":\"1\""));
			assertFalse(new File(root, "UP/sftp.txt").exists());
			// A non-default port is written in the form [host]:port followed by the public key
			// entry, and this key is the one the generated host key provider serves.
			Files.writeString(known.toPath(), "[127.0.0.1]:" + sshd.getPort() + " " + PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
			assertTrue(upload("s.txt", "folderName", "UP", "saveName", "sftp.txt").contains("\"retCode\":\"1\""));
			assertArrayEquals(BYTES, Files.readAllBytes(new File(root, "UP/sftp.txt").toPath()));
		}
		finally
		{
			sshd.stop();
		}
	}

	@Test
	public void failedCopyRemovesLocalFile() throws Exception
	{
		// freePort closes its socket before returning, so nothing listens on this port and the FTP
		// copy cannot connect.
		System.setProperty("FTP_PORT", Integer.toString(freePort()));
		XMatrix.WEB_DOUBLEARCH = 3;
		assertTrue(upload("x.txt", "folderName", "UP", "saveName", "lost.txt").contains("Failed to send the report file to another server"));
		// Once the copy fails, the file already saved locally is deleted as well.
		assertFalse(new File(XMatrix.PATH_REPORTPATH, "UP/lost.txt").exists());
	}

	@Test
	public void streamUploadWritesBase64Bytes() throws Exception
	{
		// ukey becomes the file name and fileExt the extension under the UPLOAD folder, and
		// encFileCont carries the content as Base64.
		String reply = post("cname", "service.UploadFileStreamService", "ukey", "K1", "fileExt", "png", "encFileCont", Base64.getEncoder().encodeToString(BYTES));
		assertTrue(reply.contains("\"retCode\":\"1\""), reply);
		assertArrayEquals(BYTES, Files.readAllBytes(new File(XMatrix.PATH_REPORTPATH, "UPLOAD/K1.png").toPath()));
		// png was accepted above, while txt is refused with this message.
		assertTrue(post("cname", "service.UploadFileStreamService", "ukey", "K2", "fileExt", "txt", "encFileCont", "QQ==").contains("fileExt is not allowed"));
	}

	@Test
	public void agentLogWritesUsageRecord() throws Exception
	{
		// Log type 10 is recorded under the session user ADMIN with the result Success, and this
		// service replies with retCode "0".
		assertTrue(post("cname", "service.AgentLogService", "actionKey", "setLog", "logType", "10", "reportCode", "R1").contains("\"retCode\":\"0\""));
		assertEquals("ADMIN/Success", query("SELECT USER_CODE || '/' || RESULT FROM MTX_AGENT_LOG WHERE LOG_TYPE = '10' AND ATTR1 = 'R1'"));
		// Type 90 requires fileName, and the later row stores its extension in ATTR2 and the full
		// name in ATTR3.
		assertTrue(post("cname", "service.AgentLogService", "actionKey", "setLog", "logType", "90", "reportCode", "R1").contains("fileName is null"));
		post("cname", "service.AgentLogService", "actionKey", "setLog", "logType", "90", "reportCode", "R1", "fileName", "out.xlsx");
		assertEquals("xlsx/out.xlsx", query("SELECT ATTR2 || '/' || ATTR3 FROM MTX_AGENT_LOG WHERE LOG_TYPE = '90'"));
	}

	@Test
	public void sqlLogShowsStatementThatRan() throws Exception
	{
		// Debug mode is switched on first so that DataSetService records the SQL it runs for
		// GetSqlLogService to return.
		postMultipart(null, null, "cname", "service.AdmService", "actionKey", "apply", "OP_DEBUG_MODE", "true");
		// nanoTime keeps ukey unique, so the log lookup and the HASHCODE match only this run.
		String sql = "SELECT OPTION_CODE FROM MTX_OPTION WHERE 1 = 1", ukey = "SQL" + System.nanoTime();
		String run = post("cname", "service.DataSetService", "action", "exec", "ukey", ukey, "inputxml", "<Document><ReportInfo ReportCode=\"R1\" FolderCode=\"F\" SavePath=\"\" ReportName=\"r\"/>"
			+ "<DataSources><Data Id=\"DS1\" Name=\"d\" ConnectionCode=\"MTXRPTY\"><SQL>" + sql + "</SQL><Params/></Data></DataSources></Document>");
		String log = post("cname", "service.GetSqlLogService", "ukey", ukey, "userCode", "ADMIN");
		assertTrue(JsonParser.parseString(log).getAsJsonObject().get("logstr").getAsString().contains("\n" + sql + "\n"), run + "\n" + log);
		// The type-190 row for this ukey must read Success, and MTX_QUERY_JOB must hold no rows.
		assertEquals("Success/0", query("SELECT RESULT || '/' || (SELECT COUNT(*) FROM MTX_QUERY_JOB) FROM MTX_AGENT_LOG WHERE LOG_TYPE = '190' AND HASHCODE = ?", ukey));
	}

	private static int freePort() throws Exception
	{
		// Binding to port 0 asks the OS for a free port, and closing the socket frees it again, so
		// another process could still take it before it is used.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** Posts service.UploadFileService as multipart: the text fields, then BYTES as file part "file". */
	private static String upload(String fileName, String... form) throws Exception
	{
		// cname is placed ahead of the form fields, so form must hold alternating name and value
		// strings.
		String[] all = new String[form.length + 2];
		all[0] = "cname";
		all[1] = "service.UploadFileService";
		System.arraycopy(form, 0, all, 2, form.length);
		return postMultipart(fileName, BYTES, all).body();
	}
}
