/*
 * Reads the search field, search value and row limit from the request and passes them to
 * PortalQueryHelper, which writes the language list straight to the given writer.
 */
package com.gallarel.istudio.job.view;

import com.gallarel.istudio.comm.sql.PortalQueryHelper;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

public class SelectLanguageList {

	public void searchPopupLanguageList(HttpServletRequest req, PrintWriter out) throws SQLException, Exception {
		
		int maxcnt = 1000;
		
		String searchField = req.getParameter("searchField");
		String searchValue = req.getParameter("searchValue");

		String maxCount = req.getParameter("maxCount");

		if (searchField == null) searchField = "";
		if (searchValue == null) searchValue = "";
		
		try {
			// A missing or non-numeric maxCount makes parseInt throw, which is swallowed, so the
			// limit stays at 1000.
			maxcnt = Integer.parseInt(maxCount);
		} catch (Exception e) {}
		
		// The helper is built around the response writer, so results go to the client and nothing
		// is returned here.
		PortalQueryHelper queryHelper = new PortalQueryHelper(out, null);
	
		queryHelper.searchLanguageList(searchField, searchValue, maxcnt);
		
	}
	
}
