/*
 * Builds one connection entry from a connection-list row: DBMS_CODE becomes the key, so
 * ConnectionManager can look entries up by code. The driver class name comes from Url.getDriver
 * using the product number and version columns.
 */
package com.gallarel.olap.connect;

import com.gallarel.common.Crypt;
import com.gallarel.common.Url;
import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.data.DataRow;

public class DBMSItem extends KeyValueItem 
{
	private String mUserId;
	private String mPassword;
	public int mProductNo;

	private String mConnectionString;
	private String mVersion;
	private String mDriverName;

	public DBMSItem(DataRow drRow)
	{
		this.Key= drRow.getString("DBMS_CODE");
		this.mUserId=drRow.getString("DBMS_UID");
		
		Crypt crypt= new Crypt();
		// The stored column value is decrypted once here; getPassword returns only the decrypted
		// form.
		this.mPassword = crypt.getDecrypt(drRow.getString("DBMS_PWD"));
		crypt=null;
		
		this.mProductNo= drRow.getInteger("PRODUCT_NO");
		this.mConnectionString= drRow.getString("DBMS_URL");
		this.mVersion= drRow.getString("ATTRIBUTE2");
		this.mDriverName= Url.getDriver(this.mProductNo, this.mVersion);
	}
	
	public String getUserId()
	{
		return this.mUserId;
	}
	
	public String getPassword()
	{
		return this.mPassword;
	}
	
	public int getProductNo()
	{
		return this.mProductNo;
	}
	
	public String getConnectionString()
	{
		return this.mConnectionString;
	}
	
	public String getVersion()
	{
		return this.mVersion;
	}
	
	public String getDriverName()
	{
		return this.mDriverName;
	}
}
