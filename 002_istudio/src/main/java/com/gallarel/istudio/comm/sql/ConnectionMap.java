/*
 * Plain holder that pairs a JDBC connection with its database type code, connection code and data
 * source description so they can travel together. It never opens, checks or closes the connection;
 * whoever calls setConn stays responsible for its lifetime.
 */
package com.gallarel.istudio.comm.sql;

import com.gallarel.istudio.bean.DataSourcesBean;

import java.sql.Connection;

/**
 * iStudio Connection class.
 * 
 * Connection information about the data query have.
 */
public class ConnectionMap {

	/** Database Connection information. */
	private Connection conn;
	
	/** Return DB type of codes. */
	private int dbKind;
	
	/** Connect code. */
	private String connCode;
	
	/** DataSource information. */
	private DataSourcesBean dataSources = new DataSourcesBean();

	/**
	 * Getter method connectivity information.
	 * 
	 * @return connectivity information
	 */
	public Connection getConn() {
		return conn;
	}

	/**
	 * Setter method for the database connection.
	 * 
	 * @param conn Database Connection information
	 */
	public void setConn(Connection conn) {
		// Stores the reference only; a connection set earlier is neither closed nor released.
		this.conn = conn;
	}

	/**
	 * Database Types of code returns a function that.
	 * 
	 * @return Database Types of code
	 */
	public int getDbKind() {
		// Returns 0 until setDbKind is called, since the field is a primitive int.
		return dbKind;
	}

	/**
	 * Setter method for the database type code.
	 * 
	 * @param dbKind Database Types of code
	 */
	public void setDbKind(int dbKind) {
		this.dbKind = dbKind;
	}

	/**
	 * DataSource information returned.
	 * 
	 * @return DataSource information created by the ConnectionMap
	 */
	public DataSourcesBean getDataSources() {
		// Never null unless setDataSources was given null, because the field starts as an empty
		// DataSourcesBean.
		return dataSources;
	}

	/**
	 * Setter method for the data source information.
	 * 
	 * @param dataSources setting for DataSource
	 */
	public void setDataSources(DataSourcesBean dataSources) {
		this.dataSources = dataSources;
	}

	/**
	 * Getter method connect code, you get a connection.
	 * 
	 * @return DatabaseMap Connection code found
	 */
	public String getConnCode() {
		// Null until setConnCode runs.
		return connCode;
	}

	/**
	 * Setter method for the connection code.
	 * 
	 * @param connCode Value to set the connection code
	 */
	public void setConnCode(String connCode) {
		this.connCode = connCode;
	}
}
