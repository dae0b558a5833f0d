/*
 * Exercises the skin, box-style, admin, image and routing services through the front controller.
 * Replies are checked as JSON, and option writes are checked directly in `MTX_OPTION` through
 * `query`. State kept in the test database and the report folder carries from one call to the next
 * within a test.
 */
package com.gallarel.istudio.service;

import static com.gallarel.istudio.StudioServer.post;
import static com.gallarel.istudio.StudioServer.postMultipart;
import static com.gallarel.istudio.StudioServer.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import com.gallarel.common.XMatrix;

/** The studio's first services, through the front controller against the test database. */
public class PortalServicesTest
{
	@Test
	public void skinListAndSetting() throws Exception
	{
		// The three calls depend on their order: the skin set to blue is the one `getSkin` must
		// read back.
		assertTrue(post("cname", "service.SkinService", "actionKey", "selectSkinList").contains("\"CODE\":\"dark\""));
		assertTrue(post("cname", "service.SkinService", "actionKey", "setSkin", "skinCode", "blue").contains("\"retCode\":\"1\""));
		assertTrue(post("cname", "service.SkinService", "actionKey", "getSkin").contains("\"SKIN_CODE\":\"blue\""));
	}

	@Test
	public void boxStyleUploadKeepsBackupAndDownloads() throws Exception
	{
		// The second upload replaces the first, which is expected to be kept in `BOXSTYLE_BACKUP`.
		post("cname", "service.BoxStyleService", "actionKey", "upload", "xml", "<BoxStyles><A/></BoxStyles>");
		post("cname", "service.BoxStyleService", "actionKey", "upload", "xml", "<BoxStyles><B/></BoxStyles>");
		assertEquals("<BoxStyles><B/></BoxStyles>", xml(post("cname", "service.BoxStyleService", "actionKey", "download")));
		assertTrue(new File(XMatrix.PATH_REPORTPATH, "BOXSTYLE_BACKUP").list().length > 0);
		// Mode `mgt` is stored separately from the default box styles.
		post("cname", "service.BoxStyleService", "actionKey", "upload", "mode", "mgt", "xml", "<Mgt/>");
		assertEquals("<Mgt/>", xml(post("cname", "service.BoxStyleService", "actionKey", "download", "mode", "mgt")));
	}

	private static String xml(String reply)
	{
		return JsonParser.parseString(reply).getAsJsonObject().get("xml").getAsString();
	}

	@Test
	public void admApplyStoresOptions() throws Exception
	{
		// Sent as multipart with no file part. `OP_SKIN` is stored under `STUDIO_SKIN_VER` and
		// `OP_META_SERVICE_TYPE` under `STUDIO_META_SERVICE_TYPE`.
		assertEquals("{\"retCode\":\"1\"}", postMultipart(null, null, "cname", "service.AdmService", "actionKey", "apply", "OP_SKIN", "dark", "OP_DEBUG_MODE", "true", "OP_META_SERVICE_TYPE", "2").body());
		assertEquals("dark", query("SELECT OPTION_VALUE FROM MTX_OPTION WHERE OPTION_CODE = 'STUDIO_SKIN_VER'"));
		assertEquals("2", query("SELECT OPTION_VALUE FROM MTX_OPTION WHERE OPTION_CODE = 'STUDIO_META_SERVICE_TYPE'"));
		// Any action key other than `apply` answers -99.
		assertEquals("{\"retCode\":\"-99\"}", postMultipart(null, null, "cname", "service.AdmService", "actionKey", "other").body());
	}

	@Test
	public void imageFilesAndBase64Upload() throws Exception
	{
		// The record is inserted, found by a partial keyword, deleted, and then the list must be
		// empty.
		post("cname", "service.ImageService", "actionKey", "insertImageFileInfo", "IMAGE_CODE", "IMG1", "IMAGE_NAME", "logo", "FOLDER_CODE", "WEB_IMAGES", "SAVE_NAME", "logo.png");
		assertTrue(post("cname", "service.ImageService", "actionKey", "selectImageFileList", "search_keyword", "log").contains("\"IMAGE_CODE\":\"IMG1\""));
		assertTrue(post("cname", "service.ImageService", "actionKey", "deleteImageFileInfo", "IMAGE_CODE", "IMG1").contains("\"retCode\":\"1\""));
		assertTrue(post("cname", "service.ImageService", "actionKey", "selectImageFileList").contains("\"retList\":[]"));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		// The reply reports the decoded image's size, 7 by 3, and the file appears under
		// `WEB_IMAGES`.
		String reply = post("cname", "service.ImageService", "actionKey", "saveBase64ToFile", "folderName", "WEB_IMAGES", "saveName", "dot.png",
			"base64Text", Base64.getEncoder().encodeToString(png.toByteArray()));
		assertTrue(reply.contains("\"ImageWidth\":7") && reply.contains("\"ImageHeight\":3"), reply);
		assertTrue(new File(XMatrix.PATH_REPORTPATH, "WEB_IMAGES/dot.png").isFile());
		// A folder name climbing out of the report path is rejected with -99.
		assertTrue(post("cname", "service.ImageService", "actionKey", "saveBase64ToFile", "folderName", "../..", "base64Text", "AAAA").contains("\"retCode\":\"-99\""));
	}

	@Test
	public void unknownServiceOrActionAnswersError() throws Exception
	{
		// An unknown class, a missing `cname`, a class that is not a service, and a service
		// without an `actionKey` all answer -99.
		assertTrue(post("cname", "service.NoSuchService").contains("\"retCode\":\"-99\""));
		assertTrue(post("actionKey", "x").contains("\"retCode\":\"-99\""));
		assertTrue(post("cname", "comm.StudioEnum").contains("\"retCode\":\"-99\""));
		assertTrue(post("cname", "service.SkinService").contains("\"retCode\":\"-99\""));
	}
}
