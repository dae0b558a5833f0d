/*
 * Replaces the meta-report links of one viewer report. It deletes the existing rows for the
 * viewer's report code, then runs one job per meta report code through
 * StudioQueryHelper.executeCRUD and returns that call's result.
 */
package com.gallarel.istudio.job.meta;

import com.gallarel.istudio.bean.ReportInfoBean;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.comm.sql.StudioQueryHelper;
import com.gallarel.portal.comm.bean.DataBean;
import com.gallarel.portal.comm.sql.JobMap;

import java.sql.SQLException;

public class InsertMetaInfo
{
	public int saveMetaUseReport(StudioQueryHelper p_oQueryExe, ReportInfoBean p_oReportInfoBean,
			String[] p_sarrMetaReportCodes) throws iStudioException
	{
		int ret = 0;

		try
		{ 
			String metaViewReportCode = p_oReportInfoBean.getReportCode(); 
			
			DataBean delete_param = new DataBean();
			delete_param.add(metaViewReportCode);
			
			int delCnt = p_oQueryExe.executeDelete("/prod/report/deleteMtxMetaUseReport", delete_param);
			
			StudioLogger loger = new StudioLogger();   
			loger.debug("Delete MtxMetaUseReport Info - " + metaViewReportCode + " cnt: " + delCnt);

			// Each job gets five positional parameters in the order of the column comments. For
			// example, codes M1 and M2 for viewer R9 give two jobs, (M1, R9, META_VIEWER_CODE, "",
			// "") and (M2, R9, META_VIEWER_CODE, "", ""). An empty array still runs the delete and
			// passes zero jobs.
			JobMap[] jobs = new JobMap[p_sarrMetaReportCodes.length];
			
			for(int i = 0; i < jobs.length; i++)
			{ 
				DataBean param = new DataBean();
				param.add(p_sarrMetaReportCodes[i]);    // MTX_META_REPORT_CODE
				param.add(metaViewReportCode);   		// MTX_META_VIEWER_REPORT_CODE
				param.add(StudioEnum.META_VIEWER_CODE); // TO_GBN  
				param.add("");	 						// TO_SYSTEM_CODE  
				param.add("");							// TO_GBN_CD    
				
				jobs[i] = new JobMap("delete", "/prod/meta/insertMetaUseReport", param);
			} 
			
			ret = p_oQueryExe.executeCRUD(jobs);  
		}
		catch (SQLException ex) {
			throw new iStudioException(ErrorCode.ERR_0157, this.getClass(), ex);
		}
		
		return ret;
	}
}
