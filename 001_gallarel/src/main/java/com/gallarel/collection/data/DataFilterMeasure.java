package com.gallarel.collection.data;

/**
 * 메저 필터. operator 1 : =, 2 : <>, 3 : >=, 4 : <, 5 : <=. 첫 조건은 value/operator, 두번째는 value2/operator2.
 */
public class DataFilterMeasure extends DataFilter {

	private boolean and;
	private String value;
	private String value2;
	private int operator2;

	public boolean isAnd() {
		return and;
	}

	public void setAnd(boolean and) {
		this.and = and;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public int getOperator2() {
		return operator2;
	}

	public void setOperator2(int operator2) {
		this.operator2 = operator2;
	}
}
