/*
 * Indexes DataParamBean objects by the name each one holds when it is added.
 */
package com.gallarel.istudio.bean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Param Object용 Class
 * Param Name을 key로 DataParamBean을 보관
 */
public class DataParamsBean {
	Map<String, DataParamBean> params = new HashMap<String, DataParamBean>();
	
	public DataParamsBean() {
		
	}
	
	public DataParamBean get(String key) {
		return params.get(key);
	}
	
	/**
	 * The name is read when the param is added, so renaming the bean later leaves it under its old
	 * key. A later param with the same name replaces the earlier one, and iteration order follows
	 * the HashMap, which is unspecified.
	 */
	public void add(DataParamBean param) {
		String key = param.getName();
		
		params.put(key, param);
	}
	
	public int size(){
		return params.size();
	}

	public Iterator<String> iterator(){
		return params.keySet().iterator();
		
	}
}
