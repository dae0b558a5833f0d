/*
 * Contract for a data source that runs a command against a cube for a row window under a request
 * id, and that can cancel a request by the same id.
 */
package com.gallarel.service.olap;

import com.gallarel.olap.data.DataException;
import com.gallarel.olap.exception.warning.DataReadTimeOutException;
import com.gallarel.olap.exception.warning.RecodeLimitException;

public interface IDataServiceObject {
	public void CancelExecute(String requestId);
	public void ExecuteDataQuery(String requestId, String cube, String command, int row_from, int row_count) throws RecodeLimitException, DataReadTimeOutException, DataException;
}
