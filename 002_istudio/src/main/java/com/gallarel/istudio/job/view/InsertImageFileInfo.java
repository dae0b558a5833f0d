/*
 * Reads four image fields from the request, binds them in a fixed order with a trailing constant,
 * and runs the insert query /prod/image/insertMtxImageFile.
 */
package com.gallarel.istudio.job.view;

import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.sql.QueryHelper;

import javax.servlet.http.HttpServletRequest;

public class InsertImageFileInfo {

	public int execute(HttpServletRequest _req) throws Exception{
		
		String image_code = _req.getParameter("IMAGE_CODE");
		String image_name = _req.getParameter("IMAGE_NAME");
		String folder_code = _req.getParameter("FOLDER_CODE");
		String save_name = _req.getParameter("SAVE_NAME");
		
		DataBean param = new DataBean();
		param.add(image_code);
		param.add(image_name);
		param.add(folder_code);
		param.add(save_name);
		// The fifth bind value is always the constant N. The order of these add calls must match
		// the query's parameter order.
		param.add("N");
		
		QueryHelper helper = new QueryHelper();
		
		return helper.executeInsert("/prod/image/insertMtxImageFile", param);
		
	}
	
}
