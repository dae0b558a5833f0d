package com.gallarel.istudio.bean;

import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.exception.iStudioException;

import java.util.ArrayList;

public class DataParamBean {

	private String Name			;
	private ArrayList<String> Value = null;     	
	private String DataType		;
	
	public DataParamBean() {

	}
	
	public String getName() {
		return Name;
	}
	
	/**
	 * Removes every colon, e.g. ":vs_name" becomes "vs_name".
	 */
	public String getNameRegExp() {
		//	Name에 포함된 : 를 제거함
		String n = Name.replaceAll(":", "");
		return n;
	}
	
	
	/**
	 * Also resets DataType. Names starting with "vs_" or ":vs_" in any case become PARAM_STRING,
	 * all others PARAM_NUMERIC. Call setDataType after setName to override this.
	 */
	public void setName(String name) {
		Name = name;
		
		//	parameter name을 이용해서 STRING type 지정
		DataType = StudioEnum.PARAM_NUMERIC;
		if(Name!=null) {
			name = Name.toLowerCase();
			if(name.startsWith("vs_") || name.startsWith(":vs_")  ) {
				DataType = StudioEnum.PARAM_STRING;
			}
		}
	}
	
	public ArrayList<String> getValue() {
		return Value;
	}
	
	public void setValue(ArrayList<String> values) {
		this.Value = values;
	}
	
	public String getDataType() {
		return DataType;
	}
	
	/**
	 * DataType 일치 여부 Check (대소문자 무시)
	 * 동일 값이면 true, 다른 값이면 false
	 * @param DataType
	 * @return 일치 여부
	 * @throws iStudioException - DataType이 설정되지 않은 경우
	 */
	public boolean chkDataType(String DataType) throws iStudioException {
		// Throws when no type was ever set, which happens only if setName was never called. The
		// comparison ignores case.
		if(this.DataType!=null && this.DataType.length()>0) {
			String dt01 = this.DataType.toLowerCase(),dt02 = DataType.toLowerCase();
			if(dt01.equals(dt02)) return true; 
			else return false;
		}else {
			throw new iStudioException("DataParam DataType is Null [Name : "+this.Name+"]");
		}
	}
	
	
	
	/**
	 * Values other than the two parameter types (ignoring case) are dropped silently and the
	 * previous type is kept. A null argument throws.
	 */
	public void setDataType(String dataType) {
		String lower = dataType.toLowerCase();
		if(lower.equals(StudioEnum.PARAM_STRING) 
				|| lower.equals(StudioEnum.PARAM_NUMERIC)) {
			this.DataType = dataType;
		}
	}
}
