package com.gallarel.istudio.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Execution Plan 여러개의 sql 실행시 sql별 정보를 담기위한 bean
 */
public class ExecutionPlanBean extends ConnectionBean {
	
	/**
	 * All SQL entries share the single connection code and DB info inherited from ConnectionBean.
	 */
	private List<ExecutionPlanSqlBean> sqlBeans;
	
	/**
	 * ExeuctionPlan 생성자
	 */
	public ExecutionPlanBean() {
		this.sqlBeans = new ArrayList<ExecutionPlanSqlBean>();
	}


	/**
	 * ExecutionPlanSqlBean List
	 * @return sqlBeans
	 */
	public List<ExecutionPlanSqlBean> getSqlBeans() {
		return sqlBeans;
	}


	/**
	 * sqlBeans Set
	 * @param sqlBeans
	 */
	public void setSqlBeans(List<ExecutionPlanSqlBean> sqlBeans) {
		this.sqlBeans = sqlBeans;
	}
	
	/**
	 * Appends to whichever list is current, including one passed to setSqlBeans, and returns that
	 * list's add result.
	 */
	public boolean addSqlBean(ExecutionPlanSqlBean sqlBean) {
		return this.sqlBeans.add(sqlBean);
	}
}
