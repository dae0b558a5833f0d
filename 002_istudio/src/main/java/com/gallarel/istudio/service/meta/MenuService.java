/*
 * Returns menu or report lists for the studio's navigation as JSON, chosen by the action
 * parameter. searchMenu lists the entries of one folder and searchReport searches reports by
 * keyword. Both are limited to the fixed module codes MV and M0 and ordered by sortType. Any
 * failure, including a missing parameter or an unknown action, yields retCode -99 with the
 * exception message.
 */
package com.gallarel.istudio.service.meta;

import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.StringUtil;
import com.gallarel.portal.content.SelectLeftMenuList;
import com.gallarel.portal.content.SelectReportList;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MenuService implements ServiceObject{
	
	public void execute(HttpServletRequest req, HttpServletResponse res){
		StudioLogger cloger = new StudioLogger();
		ResultBean retMap = null;
		try {
			HttpSession session = req.getSession();			
			String moduleCode = "MV,M0"; //start module code
			int sortType = 0;

			String action = req.getParameter("action");
			// A missing or non-numeric sortType is not an error; it falls back to 0.
			try{
				sortType = Integer.parseInt(req.getParameter("sortType"));
			}catch(Exception ex){
				sortType = 0;
			}
			if("searchMenu".equals(action)){
				String folderCode = req.getParameter("folderCode");

				if(StringUtil.isNull(folderCode))
					throw new iStudioException("folderCode is invalid. Please check parameter");

				List<Map> list = new SelectLeftMenuList().getMainMenuList(session, folderCode, moduleCode, sortType);	

				retMap = new ResultBean();
				retMap.putRetList(list);


			}else if("searchReport".equals(action)){
				String keyword = req.getParameter("keyword"); 									
				// Only a null keyword is refused, so an empty keyword is passed to the search as
				// given.
				if(keyword == null)
					throw new iStudioException("keyword is invalid. Please check parameter");

				List<Map> resultList = new SelectReportList().search(session, "",moduleCode, keyword, sortType);

				retMap = new ResultBean();
				retMap.putRetList(resultList);

			}else{
				throw new iStudioException("action code is invalid. Please check parameter");
			}			

		}catch (Exception e){
			cloger.error("MakeSqlService.execute() - "+e.toString());

			// A failure before a branch built its bean leaves retMap null, so one is created here
			// to carry the error.
			if(retMap == null)
				retMap = new ResultBean();

			retMap.putRetCode((long)-99);
			retMap.putRetMsg(e.getMessage());
		}finally{
			try{
				//최종적으로 ResultBean에 세팅된 값을 Json 형식으로 클라이언트에 전송.
				if(retMap!=null)
					ResponseUtil.printJsonByMap(res, retMap);	

			}catch(Exception e){
				cloger.error("ContentService.execute() : finally - "+e.getMessage());
			}
		}
	}
}
