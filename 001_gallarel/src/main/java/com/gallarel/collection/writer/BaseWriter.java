package com.gallarel.collection.writer;

import com.gallarel.collection.data.ResultColumn;
import com.gallarel.collection.data.ResultRow;
import com.gallarel.collection.data.ResultSet;
import com.gallarel.collection.data.RetrieveSet;

import java.util.List;

/**
 * 커넥터가 조회 결과를 내보내는 출력 기본 클래스.
 */
public abstract class BaseWriter {

	public BaseWriter() {
	}

	public abstract void begin();

	public abstract void end();

	public abstract void close();

	public abstract boolean write(ResultSet result);

	public abstract boolean write(Object obj);

	public abstract void beginColumns(int idx, RetrieveSet set);

	public abstract boolean writeColumns(List<ResultColumn> cols);

	public abstract void endColums();

	public abstract void beginRows();

	public abstract boolean writeRow(int idx, ResultRow row);

	public abstract boolean writeRows(List<ResultRow> rows);

	public abstract void endRows();

	public abstract boolean writeError(String msg);

	public abstract boolean writeError(Exception ex);

	public abstract boolean writeError(String header, Exception ex);

	public abstract boolean writeTotalCount(String cnt);
}
