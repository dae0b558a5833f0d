package com.gallarel.collection.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 커넥터에 전달하는 조회 요청 (보고서 코드와 데이터셋별 RetrieveSet).
 */
public class RetrievePacket {

	private String reportCode;
	private List<RetrieveSet> sets = new ArrayList<RetrieveSet>();

	public String getReportCode() {
		return reportCode;
	}

	public void setReportCode(String reportCode) {
		this.reportCode = reportCode;
	}

	public void addSet(RetrieveSet set) {
		sets.add(set);
	}

	public List<RetrieveSet> getSets() {
		return sets;
	}
}
