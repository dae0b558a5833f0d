/*
 * Describes one filter on a data set column: its data type, column name, operator, an AND flag
 * kept as text, and a list of condition values. isString and isDimensionCondition classify the
 * filter by comparing Type and Operator with StudioEnum constants. addfilterCondition appends to
 * the condition list in call order.
 */
package com.gallarel.istudio.bean;

import com.gallarel.istudio.comm.StudioEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter 정보를 담는 Bean
 */
public class DataFiltersBean {

	/**
	 * The string fields start as empty strings, so isString and isDimensionCondition return false
	 * when no setter has run.
	 */
	private String Type        		 ="";   	
	private String ColumnName       ="";      
	private String Operator     	  ="";     
	private String IsAnd   = "";
	private List<DataFilterConditionBean> FilterCondition = new ArrayList<DataFilterConditionBean>(); 
	
	public boolean isString(){
		return Type.equals(StudioEnum.DS_FILTER_DATA_TYPE_STRING);
	}
	
	public String getType() {
		return Type;
	}
	public void setType(String type) {
		Type = type;
	}
	public String getColumnName() {
		return ColumnName;
	}
	public void setColumnName(String columnName) {
		ColumnName = columnName;
	}
	public String getOperator() {
		return Operator;
	}
	public void setOperator(String operator) {
		Operator = operator;
	}
	public String getIsAnd() {
		return IsAnd;
	}
	public void setIsAnd(String isAnd) {
		IsAnd = isAnd;
	}
	public List<DataFilterConditionBean> getFilterCondition() {
		return FilterCondition;
	}
	public void setFilterCondition(List<DataFilterConditionBean> filterCondition) {
		FilterCondition = filterCondition;
	}
	
	/**
	 * FilterCondition 추가
	 * @param filterCondition
	 */
	public void addfilterCondition(DataFilterConditionBean filterCondition) {
		FilterCondition.add(filterCondition);
	}
	
	/**
	 * True only for an exact, case-sensitive match with one of the seven StudioEnum dimension
	 * operators. The checks stop at the first match, and any other operator, including the empty
	 * default, gives false.
	 */
	public boolean isDimensionCondition() {
		boolean ret = false;
		
		if(Operator.equals(StudioEnum.DS_DIMENSION_OPERATOR_IN)) {
			ret = true;
		}else if (Operator.equals(StudioEnum.DS_DIMENSION_OPERATOR_NOTIN)) {
			ret = true;
		}else if (Operator.equals(StudioEnum.DS_DIMENSION_OPERATOR_BETWEEN)) {
			ret = true;
		}else if (Operator.equals(StudioEnum.DS_DIMENSION_OPERATOR_LIKE)) {
			ret = true;
		}else if (Operator.equals(StudioEnum.DS_DIMENSION_OPERATOR_NOTLIKE)) {
			ret = true;
		}else if (Operator.equals(StudioEnum.DS_DIMENSION_OPERATOR_STARTWIDTH)) {
			ret = true;
		}else if (Operator.equals(StudioEnum.DS_DIMENSION_OPERATOR_ENDWIDTH)) {
			ret = true;
		}
		
		return ret;
	}
}
