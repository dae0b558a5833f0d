package com.gallarel.olap.export;

/**
 * Horizontal alignment of an exported cell.
 */
public enum enHorizonAlignment {
	Center,			//가운데정렬
	Left,			//왼쪽정렬
	Right			//오른쪽정렬
}
