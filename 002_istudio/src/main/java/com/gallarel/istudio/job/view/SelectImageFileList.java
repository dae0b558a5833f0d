/*
 * Returns image file rows whose searched column matches the request's search_keyword, wrapped in a
 * ResultBean list.
 */
package com.gallarel.istudio.job.view;

import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.sql.QueryHelper;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SelectImageFileList {

	@SuppressWarnings("rawtypes")
	public ResultBean execute(HttpServletRequest _req) throws Exception{
		
		String search_keyword = _req.getParameter("search_keyword");
		// A missing keyword becomes empty, so the bound pattern is %% and every row matches.
		if(search_keyword == null) search_keyword = "";
		
		DataBean param = new DataBean();
		// Wraps the keyword for a LIKE-style match. For example, abc becomes %abc%.
		param.add('%'+search_keyword+'%');
		
		ResultBean resultBean = new ResultBean();
		
		QueryHelper helper = new QueryHelper();
		
		List<Map> list = helper.executeSelect("/prod/image/selectMtxImageFile", param);
		
		resultBean.putRetList(list);
		
		return resultBean;
	}
	
}
