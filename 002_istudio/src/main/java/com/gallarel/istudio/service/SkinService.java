/*
 * Lists the available skins, reports the current skin, or changes it, depending on the actionKey
 * parameter, and always replies with JSON. The list comes from a common-code query whose single
 * argument is SD-SKIN. Reading and setting the skin go through static StudioEnum methods, and a
 * change is tied to the USER_CODE taken from the session. Success is marked with return code 1,
 * and any failure with -99 plus the exception text.
 */
package com.gallarel.istudio.service;

import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.sql.QueryHelper;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.StringUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * <pre>  Skin관련 요청을 처리하는 서블릿. </pre>
 * <pre>  현재 사용하고 있는 SKIN을 조회하거나 변경  </pre>
 * <pre>  &lt;ActionKey 종류&gt;  </pre>
 * <pre>  - selectSkinList : SKIN 목록조회</pre>
 * <pre>  - getSkin : 현재 적용중인 SKIN 조회  </pre>
 * <pre>  - setSkin : 사용할 SKIN을 변경  </pre>
 */
public class SkinService implements ServiceObject {
	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res) {
		StudioLogger	loger		= new StudioLogger();
		ResultBean 	resultBean 	= new ResultBean();
		try {
			String actionKey	= req.getParameter("actionKey");
			HttpSession session = req.getSession();
			/* SKIN 목록 조회 */
			if (actionKey.equals("selectSkinList")) {
				DataBean param = new DataBean();
				param.add("SD-SKIN");
				QueryHelper helper = new QueryHelper();
				List<Map> list = helper.executeSelect("/prod/comm/selectCommCodeList", param);
				resultBean.putRetList(list);
			}
			/* SKIN 이름 조회 */
			else if (actionKey.equals("getSkin")) {
				resultBean.put("SKIN_CODE", StudioEnum.getSkinName());
				resultBean.putRetCode(1L);
			}
			/* 사용할 SKIN을 변경 */
			else if (actionKey.equals("setSkin")) {
				String 	skinCode = req.getParameter("skinCode");
				// USER_CODE may be absent from the session, and it is passed to setSkinName as is.
				String 	userCode = (String) session.getAttribute("USER_CODE");
				if (StringUtil.isNull(skinCode)) {
					throw new iStudioException("skinCode is invalid. Please check parameter");
				}
				StudioEnum.setSkinName(skinCode, userCode);
				resultBean.putRetCode(1L);
			} 
			else {
				throw new iStudioException("actionKey is invalid. Please check parameter");
			}

		} catch(Exception e){
			loger.error(this.getClass(), e);
			resultBean.putRetCode(-99L);
			resultBean.putRetMsg(e.toString());

		} finally{
			try {
				ResponseUtil.printJsonByMap(res, resultBean);
			} catch (Exception e) {
				loger.error(this.getClass(), e);
			} 
		}
	}
}
