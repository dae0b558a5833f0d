/*
 * Contract of an OLAP host: Execute runs one request from its input and meta XML under a cancel
 * key, getBoxStyleXML returns the box style XML, and both report failure as DataException.
 */
package com.gallarel.Data;

import com.gallarel.olap.data.DataException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * OLAP host entry: runs an OLAP request and answers the box style the engine asks for.
 */
public interface IOLAPExcuter
{
	String Execute(String inputXml, String metaXml, String cancelKey, HttpServletRequest request, HttpServletResponse response) throws DataException;

	String getBoxStyleXML(HttpServletRequest request, HttpServletResponse response) throws DataException;
}
