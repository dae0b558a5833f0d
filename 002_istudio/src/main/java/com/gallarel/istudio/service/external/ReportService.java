/*
 * Chooses between two report operations by the action parameter and always answers with a JSON
 * ResultBean. Action #001 returns the encrypted sql and userId together with freshly generated
 * report and data-set codes. Action #002 hands the whole request to SaveReport and returns its
 * bean. Unknown actions fail with an iStudioException.
 */
package com.gallarel.istudio.service.external;

import com.gallarel.common.Crypt;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.service.SaveReport;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.CommUtil;
import com.gallarel.portal.comm.util.ResponseUtil;
import com.gallarel.portal.comm.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportService implements ServiceObject{
	
	public void execute(HttpServletRequest req, HttpServletResponse res){
		
		StudioLogger cloger = new StudioLogger();
		ResultBean retMap = new ResultBean();
		String action = req.getParameter("action");
		
		try{
			if("#001".equals(action)){
				String sql = req.getParameter("sql");	
				String userId = req.getParameter("userId");	
				
				String encryptSql = "";
				String enUserCode = "";
				// Encryption is skipped when sql is empty, leaving both values as empty strings,
				// so userId is encrypted only alongside a SQL text.
				if(!StringUtil.isNull(sql)){
					Crypt crypt = new Crypt();
					encryptSql = crypt.getEncrypt(sql);
					enUserCode = crypt.getEncrypt(userId);
				}
				
				retMap.put("EncryptSql", encryptSql);
				retMap.put("EnUserId", enUserCode);
				// Codes are REP or DS followed by a UUID from CommUtil, new on every call.
				retMap.put("ReportCode", "REP"+CommUtil.generateUUID());
				retMap.put("DsCode", "DS"+CommUtil.generateUUID());							
				
			}else if("#002".equals(action)){
				retMap = new SaveReport().save_studio(req, res);
				
			}else{				
				throw new iStudioException("'action' parameter is invalid. Please check parameter");
			}
			
			// Set after either branch, so the bean returned by SaveReport is also marked SUCCESS
			// here.
			retMap.putRetCode(StudioEnum.SUCCESS);
			
		}catch(iStudioException ex){
			cloger.error(this.getClass(), ex);
			retMap.putRetCode(StudioEnum.FAIL);
			retMap.putRetMsg(ex.getMessage());
			
		}catch(Exception ex){
			cloger.error(this.getClass(), ex);
			retMap.putRetCode(StudioEnum.FAIL);
			retMap.putRetMsg(ex.getMessage());
			
		}finally{

			try{
				ResponseUtil.printJsonByMap(res, retMap);
			}catch(Exception e){
				cloger.error("UtilService.execute() finally - "+ e.toString());
			}
		}
	}
}
