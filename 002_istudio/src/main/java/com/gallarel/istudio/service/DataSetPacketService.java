/*
 * Takes a data packet from the inputxml parameter, lets Packet parse it into a DataSet, and runs
 * BizExecuteDML over that DataSet and packet to store it in the database. A ResultBean is always
 * printed as JSON at the end; a message is added to it only when a step failed, and otherwise it
 * is printed as created.
 */
package com.gallarel.istudio.service;

import com.gallarel.Data.BizExecuteDML;
import com.gallarel.Data.DataSet;
import com.gallarel.Data.Packet;
import com.gallarel.common.CLoger;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 *  dataset을 전달받아 DB에 저장한다.
 * </pre>
 */
public class DataSetPacketService implements ServiceObject
{
	@Override
	public void execute(HttpServletRequest req, HttpServletResponse res)
	{
		CLoger	cloger		= new CLoger();
		ResultBean			retMap	= new ResultBean();

		try
		{
			String inputxml = req.getParameter("inputxml");
			// A plain Exception is thrown here, so this case gets the same JSON message as any
			// parse or DML failure.
			if (inputxml == null || inputxml.length() <= 0) { throw new Exception("Report content is null"); }

			Packet packet = new Packet(req, res);

			packet.parsePacket(inputxml);
			DataSet dataset = packet.getDataSet();

			new BizExecuteDML().Run(dataset, packet);
		}
		catch (Exception e)
		{
			cloger.error("[iStudio] DataSetPacketService.execute() - " +  e.getMessage());            	            		
			retMap.putRetMsg(e.getMessage());
		}
		finally
		{
			// A failure while printing is only logged, because the response can no longer carry
			// it.
			try { ResponseUtil.printJsonByMap(res, retMap); }		
			catch ( Exception e) { 
				cloger.error("[iStudio] DataSetPacketService.execute() : finally - " + e.getMessage());            	
			}
		}
	}
}
