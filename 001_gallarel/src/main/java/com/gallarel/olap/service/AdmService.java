/*
 * Answers admin requests with a JSON string: pathInfo is checked first (/kill, /init), and then
 * actionKey picks the log listing, the cache listing or a cache folder deletion. The cache calls
 * work on the canonical cache root. listCache walks that root depth first, and a delete path is
 * checked against it. Any Exception, an unknown call included, is logged and returned as a status
 * 100 object carrying its message.
 */
package com.gallarel.olap.service;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.olap.model.JsonWriter;
import com.gallarel.service.olap.ApplicationConfig;
import com.gallarel.service.olap.ProcessManager;

import java.io.File;

/**
 * The admin calls that the studio's olapadm services send to OLAP_DAEMON when it names Olap.maf
 * (HTTP mode): Olap.maf/adm with actionKey log.refresh (the log list as
 * {"items":[[name,path,File|Folder],...],"status":0}), cache.refresh (a JSON array of the cache
 * folders, one object per folder with Depth 1 report / 2 SQL / 3 command, ReportCode and Path
 * relative to the cache root) and cache.delete (removes the folder named by Path); Olap.maf/kill
 * stops every running daemon and Olap.maf/init reads the settings again. Other calls answer status
 * 100.
 */
public class AdmService {

	public static String execute(String pathInfo, String actionKey, String path) {
		try {
			if ("/kill".equals(pathInfo))
				return "{\"status\":0,\"killed\":" + ProcessManager.KillAll() + "}";
			if ("/init".equals(pathInfo)) {
				ApplicationConfig.ReadConfig(true);
				return "{\"status\":0}";
			}
			if ("log.refresh".equals(actionKey)) {
				StringBuilder items = new StringBuilder();
				// Rows are split on <@r@> and columns on <@c@>. Empty rows, such as one after a
				// trailing separator, are skipped. A row with fewer than three columns throws and
				// ends as status 100.
				for (String row : LogViewService.getLogList().split("<@r@>")) {
					if (row.isEmpty())
						continue;
					String[] c = row.split("<@c@>");
					items.append(items.length() == 0 ? "" : ",").append("[").append(JsonWriter.getJsonText(c[0])).append(",")
						.append(JsonWriter.getJsonText(c[1])).append(",").append(JsonWriter.getJsonText(c[2])).append("]");
				}
				return "{\"items\":[" + items + "],\"status\":0}";
			}
			File root = new File(ServiceVariables.CACHE_ROOT_PATH).getCanonicalFile();
			if ("cache.refresh".equals(actionKey)) {
				StringBuilder rows = new StringBuilder();
				listCache(root, root, 1, "", rows);
				return "[" + rows + "]";
			}
			if ("cache.delete".equals(actionKey) && path != null && !path.isEmpty()) {
				File folder = new File(root, path).getCanonicalFile();
				// The canonical folder must lie under the root and must not be the root. A Path
				// such as ../x resolves outside the root and . resolves to the root itself, so
				// both are refused before anything is removed.
				if (!folder.toPath().startsWith(root.toPath()) || folder.equals(root))
					throw new IllegalArgumentException("not a cache folder: " + path);
				FileSystemHelper.RemoveFolder(folder, "AdmService");
				return "{\"status\":0}";
			}
			throw new IllegalArgumentException("unknown admin call " + pathInfo + " " + actionKey);
		} catch (Exception ex) {
			LogManager.WriteLog("AdmService", ex);
			return "{\"status\":100,\"message\":" + JsonWriter.getJsonText(ex.getMessage()) + "}";
		}
	}

	/**
	 * Adds a folder's row before descending into it, so a parent always comes before its children.
	 * Depth 1 folders set the report code that deeper folders inherit. For root/R1/a/b the rows
	 * are (1, R1, R1), (2, R1, R1/a) and (3, R1, R1/a/b), written with the platform separator; the
	 * call for depth 4 adds nothing. Depth is written as a JSON string.
	 */
	private static void listCache(File root, File dir, int depth, String reportCode, StringBuilder rows) {
		File[] children = dir.listFiles();
		if (children == null || depth > 3)
			return;
		for (File child : children) {
			if (!child.isDirectory())
				continue;
			String code = depth == 1 ? child.getName() : reportCode;
			String rel = root.toPath().relativize(child.toPath()).toString();
			rows.append(rows.length() == 0 ? "" : ",").append("{\"Depth\":\"").append(depth).append("\",\"ReportCode\":")
				.append(JsonWriter.getJsonText(code)).append(",\"Path\":").append(JsonWriter.getJsonText(rel)).append("}");
			listCache(root, child, depth + 1, code, rows);
		}
	}
}
