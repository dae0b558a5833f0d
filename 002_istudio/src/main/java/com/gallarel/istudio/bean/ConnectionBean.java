package com.gallarel.istudio.bean;

import com.gallarel.core.DatabaseInfo;
import com.gallarel.istudio.comm.ErrorCode;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.portal.comm.util.StringUtil;

/**
 * <pre>
 * com.gallarel.istudio.bean
 *   |_ ConnectionBean.java
 * </pre>
 * Connection Code를 이용해서 DB Connection Info를 가져오는 Java Bean
 */
public class ConnectionBean {

	protected StudioLogger cloger = new StudioLogger(); 	// 로그
	
	/**
	 * DB접속 코드
	 */
	protected String connectionCode;
	

	/**
	 * DB 접속 정보
	 */
	protected DatabaseInfo dbmsInfo = null;  	
	
	/**
	 * DB Type
	 * DB 접속 정보의 productNo
	 */
	protected int dbType = -1;





	/**
	 * Connection Code Get Method
	 * @return connectionCode	
	 */
	public String getConnectionCode() {
		return connectionCode;
	}	
	
	
	/**
	 * Connection Code Set Method
	 * [Connection Code] 설정
	 * @param connectionCode
	 */
	public void setConnectionCode(String connectionCode) {
		this.connectionCode = connectionCode;
		try {
			// Lookup failures are only logged here and never rethrown, so a caller learns of them
			// only through getDatabaseInfo() returning null or getDbType() staying -1.
			if(!this.getDatabaseInfoByMaf()) throw new iStudioException(ErrorCode.ERR_0306,this.getClass(),"DB info extraction failure");
		}catch(Exception e) {
			cloger.error("DataSetBean.setConnectionCode(getDbInfo..) - " + e.getMessage());
		}
	}
	
	
	/**
	 * [DBMS Info] Set Method
	 * Get DBMS Info From MAF Server
	 * [DB Type]도 함께 설정
	 * @return DBMS Info 가져오기 성공 여부
	 * @throws iStudioException - ConnectionCode 없어서 실패
	 */
	public boolean getDatabaseInfoByMaf() throws iStudioException {
		// Connection Code가 없으면 에러
		if(StringUtil.isNull(this.connectionCode))
			throw new iStudioException(ErrorCode.ERR_0124,this.getClass(),"ConnectionCode is invalid");
		// DBMS Info가 이미 있으면 패스
		if(this.dbmsInfo == null) {
			this.dbmsInfo = new DatabaseInfo();
			// [DB Info] Get
			if(!this.dbmsInfo.getDatabaseInfoMap(this.connectionCode)) {
				this.dbmsInfo = null;
				return false;
			}			
			// dbType keeps its default -1 until a lookup succeeds.
			this.setDbType(dbmsInfo.getProductNo());
		}
		return true;
	}
	
	/**
	 * DBMS Info Get Method.
	 * 없으면 Maf Server에서 가져옴
	 * @return DBMS Info, ConnectionCode 없으면 null
	 */
	public DatabaseInfo getDatabaseInfo() {
		// Returns null when the connection code is empty or when the lookup reports failure; a
		// failed lookup is retried on the next call.
		try {		
			// DBMS Info가 이미 있으면 패스
			if(this.dbmsInfo == null) this.getDatabaseInfoByMaf();
		} catch (iStudioException e) {
			cloger.error("DataSetBean.getDatabaseInfo() - " + e.getMessage());
			return null;
		}
		return this.dbmsInfo;
	}
	
	/**
	 * [DBMS Info] Get Method 
	 * Get DBMS Info From Maf Server
	 * @return DBMS Info
	 * @throws iStudioException - ConnectionCode 없어서 실패
	 */
	public DatabaseInfo getDbInfo() throws iStudioException {
		// Throws when the connection code is empty and returns null when the lookup reports
		// failure.
		if(!this.getDatabaseInfoByMaf()) return null;
		return this.dbmsInfo;
	}




	/**
	 * [DBMS Info] Set Method
	 * @param dbmsInfo
	 */
	public void setDbInfo(DatabaseInfo dbmsInfo) {
		this.dbmsInfo = dbmsInfo;
	}
	
	/**
	 * [DB Type] Get Method
	 * @return dbType
	 */
	public int getDbType() {
		return dbType;
	}
	
	/**
	 * [DB Type] Set Method
	 * @param dbType
	 */
	public void setDbType(int dbType) {
		this.dbType = dbType;
	}
}
