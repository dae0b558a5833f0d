package com.gallarel.collection.data;

import java.util.HashMap;

/**
 * 커넥터가 돌려주는 결과 행 (컬럼명 → 문자열 값).
 */
public class ResultRow extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
