package com.gallarel.collection.connection;

import com.gallarel.collection.data.RetrievePacket;
import com.gallarel.collection.writer.BaseWriter;

import javax.servlet.http.HttpSession;

/**
 * 외부 커넥터(DBMS 제품번호 53) 의 기본 클래스. DatabaseInfo.getClassName() 의 클래스를 인자 없는 생성자로 만들어 execute 를 호출한다.
 * 순서 : begin, 셋마다 beginColumns/writeColumns/endColums, beginRows/writeRow(s)/endRows, (건수 조회면 writeTotalCount), end.
 */
public abstract class BaseConnector {

	public BaseConnector() {
	}

	public abstract void execute(BaseWriter writer, RetrievePacket packet, HttpSession session) throws Exception;
}
