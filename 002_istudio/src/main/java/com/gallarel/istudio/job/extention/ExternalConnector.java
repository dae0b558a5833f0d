/*
 * Turns report dataset definitions held in beans into the RetrievePacket that the retrieval layer
 * runs. Both getRetrievePacket overloads create a packet tagged with the report code and fill it
 * through getRetrieveSet, one RetrieveSet per dataset. One overload covers every entry of a
 * DataSourcesBean in list order, the other a single DataSetBean. getRetrieveSet copies the
 * dataset's code, connection, SQL and paging settings, then maps parameters, columns, filters and
 * sort orders from string codes to the numeric codes and JDBC types the sets use. An unsupported
 * dimension operator aborts the build with iStudioException, which the overloads log and rethrow.
 */
package com.gallarel.istudio.job.extention;

import com.gallarel.collection.data.DataColumn;
import com.gallarel.collection.data.DataFilterDimension;
import com.gallarel.collection.data.DataFilterMeasure;
import com.gallarel.collection.data.DataOrder;
import com.gallarel.collection.data.DataParam;
import com.gallarel.collection.data.RetrievePacket;
import com.gallarel.collection.data.RetrieveSet;
import com.gallarel.istudio.bean.DataColumnBean;
import com.gallarel.istudio.bean.DataFilterConditionBean;
import com.gallarel.istudio.bean.DataFiltersBean;
import com.gallarel.istudio.bean.DataOrderBean;
import com.gallarel.istudio.bean.DataParamBean;
import com.gallarel.istudio.bean.DataParamsBean;
import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.DataSourcesBean;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.iStudioException;

import java.util.Iterator;
import java.util.List;

/**
 * 외부에서 보고서를 조회할 수 있도록 RetrievePacket 을 구성한다.
 * 여러개의 데이터셋을 지정할때는 DataSourcesBean, 특정데이터셋만 지정할때는 DataSetBean을 사용한다. (getRetrievePacket 참고)
 */
public class ExternalConnector {
	/**
	 * Logger used by the single-dataset overload and by getRetrieveSet; the multi-dataset overload
	 * uses its own local one.
	 */
	StudioLogger loger = new StudioLogger();
		

	/**
	 * setting retrivePacket with query string list. 여러개의 데이터셋을 실행할때 사용한다.
	 * @param reportCode
	 * @param _dataSources
	 * @return 데이터셋별 RetrieveSet 이 담긴 RetrievePacket
	 * @throws iStudioException
	 */
	public RetrievePacket getRetrievePacket(String reportCode, DataSourcesBean _dataSources)
			throws iStudioException {

		StudioLogger loger = new StudioLogger();

		loger.debug("ExternalConnector.settingRetrievePacket()");

		RetrievePacket packet = null;

		try {

			packet = new RetrievePacket();
			packet.setReportCode(reportCode);

			RetrieveSet set = null;

			// Sets are added in data-source index order, so each set's place in the packet matches
			// its index in _dataSources; if any dataset fails, no packet is returned.
			for (int idx = 0; idx < _dataSources.listSize(); idx++) {
				
				set = getRetrieveSet(_dataSources.get(idx));
				packet.addSet(set);
			}

			return packet;

		} catch (iStudioException ex) {
			loger.error(
					"ExternalConnector.settingRetrievePacket(1) Exception - ",
					ex.toString());

			throw ex;
		}
	}

	/**
	 * setting retrivePacket with query string . 하나의 데이터셋을 실행할때 사용한다.
	 * @param reportCode
	 * @param _dataSet
	 * @return RetrieveSet 하나가 담긴 RetrievePacket
	 * @throws iStudioException
	 */
	public RetrievePacket getRetrievePacket(String reportCode,
			DataSetBean _dataSet) throws iStudioException {

		loger.debug("ExternalConnector.settingRetrievePacket() start");

		RetrievePacket packet = null;

		try {

			packet = new RetrievePacket();
			packet.setReportCode(reportCode);

			RetrieveSet set = getRetrieveSet(_dataSet);
			packet.addSet(set);

			loger.debug("ExternalConnector.settingRetrievePacket() end");

			return packet;

		} catch (iStudioException ex) {
			loger.error(
					"ExternalConnector.settingRetrievePacket(2) Exception - ",
					ex.toString());

			throw ex;
		}
	}

	/**
	 * DataSetBean 의 설정값을 서버에서 필요한 RetrieveSet 으로 변환한다.
	 * @param _dataset
	 * @return 변환된 RetrieveSet
	 * @throws iStudioException
	 */
	public RetrieveSet getRetrieveSet(DataSetBean _dataset) throws iStudioException
	{
		DataParamsBean _params = null;
		DataParamBean _param = null;
		List<DataColumnBean> _cols = null;
		DataColumnBean _col = null;
		List<DataFiltersBean> _sFilters = null;
		DataFiltersBean _sFilter = null;
		List<DataOrderBean> _sOrders = null;
		DataOrderBean _sOrder = null;

		DataParam param = null;
		DataColumn column = null;
		DataFilterDimension dFilter = null;
		DataFilterMeasure mFilter = null;
		DataOrder order = null;

		// params
		RetrieveSet set = new RetrieveSet();
		// The set name is the dataset code, and JsonWriter prints this name as the key of the
		// set's output.
		set.setName(_dataset.getCode());
		set.setConnectionCode(_dataset.getConnectionCode());
		// The SQL text is passed on as given; parameters, filters and orders are attached to the
		// set as separate objects.
		set.setSql(_dataset.getSql());
		set.setDistinctColumnName(_dataset.getDistinctColumnName());

		// Paging
		set.setTotCntQuery(_dataset.isTotalCntQuery());
		set.setPageSize(_dataset.getPageSize());
		set.setPageIndex(_dataset.getPageIndex());

		// Retreive 객체에 입력한다.

		_params = _dataset.getParams();
		
		loger.debug("ExternalConnector.getRetrieveSet() - params");
		
		if (_params != null) {

			// Parameters are walked by key and fetched again by that key. A numeric type code
			// becomes java.sql.Types.INTEGER, and any other code, null included, becomes VARCHAR.
			Iterator<String> it = _params.iterator();
			while (it.hasNext()) {
				_param = _params.get(it.next());
				param = new DataParam();
				param.setName(_param.getName());
				param.addAllValue(_param.getValue());
				if (StudioEnum.PARAM_NUMERIC.equals(_param.getDataType()))
					param.setDataType(java.sql.Types.INTEGER);
				else
					param.setDataType(java.sql.Types.VARCHAR);
				set.addParam(param);
			}
		}
		
		loger.debug("ExternalConnector.getRetrieveSet() - columns");

		_cols = _dataset.getColumnList();
		if (_cols != null) {
			// Columns keep their list order, and their JDBC type follows the same
			// numeric-or-string rule as parameters.
			for (int c = 0; c < _cols.size(); c++) {
				_col = _cols.get(c);
				column = new DataColumn();
				column.setName(_col.getName());
				column.setCaption(_col.getCaption());
				/*
				 * 주의 : 컬럼 데이터 타입은 컬럼에 지정된 타입을 따른다.
				 */
				if (StudioEnum.PARAM_NUMERIC.equals(_col.getDataType()))
					column.setDataType(java.sql.Types.INTEGER);
				else
					column.setDataType(java.sql.Types.VARCHAR);
				set.addColumn(column);
			}
		}
		
		loger.debug("ExternalConnector.getRetrieveSet() - filters");
		
		_sFilters = _dataset.getFilterList();
		if (_sFilters != null) {
			for (int f = 0; f < _sFilters.size(); f++) {

				_sFilter = _sFilters.get(f);

				// Dimension conditions become filter type 1 holding a list of values; every other
				// filter becomes a measure filter of type 2 built from operator and value pairs.
				if (_sFilter.isDimensionCondition()) {
					loger.debug("ExternalConnector.getRetrieveSet() - filters (Dimension)");
					dFilter = new DataFilterDimension();
					dFilter.setName(_sFilter.getColumnName());
					dFilter.setFilterType(1);

					// Operator codes: in maps to 1, not in to 2 and between to 5. Any other
					// operator string throws before the filter is added to the set.
					if (_sFilter.getOperator().equals(
							StudioEnum.DS_DIMENSION_OPERATOR_IN)) { // in
																		// 연산
						dFilter.setOperator(1);
					} else if (_sFilter
							.getOperator()
							.equals(StudioEnum.DS_DIMENSION_OPERATOR_NOTIN)) { // not
																				// in
																				// 연산
						dFilter.setOperator(2);
					} else if (_sFilter
							.getOperator()
							.equals(StudioEnum.DS_DIMENSION_OPERATOR_BETWEEN)) { // between
																					// 연산
						dFilter.setOperator(5);
					} else {
						throw new iStudioException(
								"SplunkConnector.executeSelect() - operator : "
										+ _sFilter.getOperator());
					}

					List<DataFilterConditionBean> sConditions = _sFilter
							.getFilterCondition();
					// Every condition value is added in condition order; the operator of each
					// condition is not read here.
					for (int c = 0; c < sConditions.size(); c++) {
						dFilter.addValue(sConditions.get(c).getValue());
					}

					set.addFilter(dFilter);
				} else {
					loger.debug("ExternalConnector.getRetrieveSet() - filters (Measure)");
					
					// measure filter
					mFilter = new DataFilterMeasure();
					mFilter.setName(_sFilter.getColumnName());
					mFilter.setFilterType(2);

					// isAnd is matched case-insensitively, so TRUE or True also set an AND join;
					// any other text sets false.
					if ("true".equals(_sFilter.getIsAnd().toLowerCase())) {
						mFilter.setAnd(true);
					} else {
						mFilter.setAnd(false);
					}

					List<DataFilterConditionBean> sConditions = _sFilter
							.getFilterCondition();
					if (sConditions != null) {
						for (int c = 0; c < sConditions.size(); c++) {

							DataFilterConditionBean _sf = sConditions.get(c);

							String val = _sf.getValue();
							// An operator string that matches none of the branches below keeps the
							// default code 1, the same code as equal.
							int operator = 1;

							if (StudioEnum.DS_MEASURE_OPERATOR_EQUAL
									.equals(_sf.getOperator())) {
								operator = 1;
							} else if (StudioEnum.DS_MEASURE_OPERATOR_NOT
									.equals(_sf.getOperator())) {
								operator = 2;
							} else if (StudioEnum.DS_MEASURE_OPERATOR_GREATER_THAN
									.equals(_sf.getOperator())) {
								operator = 3;
							} else if (StudioEnum.DS_MEASURE_OPERATOR_GREATER_THEN_OR_EQUAL_TO
									.equals(_sf.getOperator())) {
								operator = 3;
							} else if (StudioEnum.DS_MEASURE_OPERATOR_LESS_THAN
									.equals(_sf.getOperator())) {
								operator = 4;
							} else if (StudioEnum.DS_MEASURE_OPERATOR_LESS_THAN_OR_EQUAL_TO
									.equals(_sf.getOperator())) {
								operator = 5;
							}

							// 첫번째 조건은 value/operator, 이후 조건은 value2/operator2 에 설정
							if (c == 0) {
								// With conditions greater than 100 and less than 200, the filter
								// gets value=100 with operator 3 and value2=200 with operator 4. A
								// third condition would overwrite value2 and operator2.
								mFilter.setValue(val);
								mFilter.setOperator(operator);
							} else {
								mFilter.setValue2(val);
								mFilter.setOperator2(operator);
							}
						}
					}

					set.addFilter(mFilter);
				}
			}
		}

		loger.debug("ExternalConnector.getRetrieveSet() - orders");
		
		_sOrders = _dataset.getOrderList();
		if (_sOrders != null) {
			for (int o = 0; o < _sOrders.size(); o++) {
				_sOrder = _sOrders.get(o);
				order = new DataOrder();
				order.setName(_sOrder.getColumnName());

				// A descending sort maps to order type 1, and any other sort type, ascending
				// included, maps to 2.
				if (_sOrder.getType().equals(StudioEnum.DS_SORT_DESC)) {
					order.setOrderType(1);
				} else {
					order.setOrderType(2);
				}

				set.addOrder(order);
			}
		}

		return set;
	}
}
