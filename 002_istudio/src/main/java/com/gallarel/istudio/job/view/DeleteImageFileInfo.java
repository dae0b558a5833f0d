/*
 * Runs the update query /prod/image/updateMtxImageFile with the request's IMAGE_CODE as its single
 * bind value and returns the affected row count.
 */
package com.gallarel.istudio.job.view;

import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.sql.QueryHelper;

import javax.servlet.http.HttpServletRequest;

public class DeleteImageFileInfo {

	public int execute(HttpServletRequest _req) throws Exception{
		
		String image_code = _req.getParameter("IMAGE_CODE");
		DataBean param = new DataBean();
		param.add(image_code);
		
		QueryHelper helper = new QueryHelper();
		
		// A zero result means no row matched the given code.
		return helper.executeUpdate("/prod/image/updateMtxImageFile", param);
		
	}
	
}
