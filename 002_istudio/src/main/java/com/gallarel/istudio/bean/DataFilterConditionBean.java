package com.gallarel.istudio.bean;

import com.gallarel.istudio.comm.QueryParser;
import com.gallarel.istudio.comm.StudioEnum;

/**
 * One value of a filter, with its own operator and data type.
 */
public class DataFilterConditionBean {
	
	private String Operator;
	private String Value;
	private String DataType;
	
	public String getOperator() {
		return Operator;
	}
	public void setOperator(String operator) {
		Operator = operator;
	}
	public String getValue() {
		// Null or empty becomes "" and is stored back, so later reads never see null.
		if(Value==null || Value.length()<=0)	Value = "";
		return Value;
	}
	
	/**
	 * Value에 Quote 붙여서 반환.
	 * String Type이면 작은따옴표를 escape 후 Quote로 감싸고,
	 * 그 외 Type은 값이 없으면 "0"
	 * @return Quote 처리된 Value
	 */
	public String getValueWithQuote() {
		String val = Value;
		
		// DataType must be set first, because equals on a null DataType throws
		// NullPointerException. An empty non-string value becomes "0", so the comparison still
		// gets a literal.
		if (DataType.equals(StudioEnum.DS_FILTER_DATA_TYPE_STRING)) {
			if(val==null || val.length()<=0 ) val = "";
			val = "'"+QueryParser.replaceSQ(val)+"'";
		}else {
			if(val==null || val.length()<=0 ) val = "0";
		}
		
		return val;
	}
	
	public void setValue(String value) {
		this.Value = value;
	}
	public String getDataType() {
		return DataType;
	}
	public void setDataType(String dataType) {
		DataType = dataType;
	}
}
