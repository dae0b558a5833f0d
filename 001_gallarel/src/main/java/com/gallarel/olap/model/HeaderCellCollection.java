/*
 * A resizable list of HeaderCellInfo cells, with an optional initial capacity and plain ArrayList
 * behavior.
 */
package com.gallarel.olap.model;

import java.util.ArrayList;

public class HeaderCellCollection extends ArrayList<HeaderCellInfo> {

	private static final long serialVersionUID = 4851381552085938611L;

	public HeaderCellCollection() {
		super();
	}

	public HeaderCellCollection(int capacity) {
		super(capacity);
	}
}
