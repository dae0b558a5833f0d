package com.gallarel.olap.model.formula;

import com.gallarel.olap.model.DataCellInfo;
import com.gallarel.olap.model.OlapDocument;

/// <summary>
/// Document level context
/// </summary>
public class CustomDimensionFunctionContext extends DataCellFunctionContext
{

	/// <summary>
	/// Document only context without a data cell
	/// </summary>
	public CustomDimensionFunctionContext(OlapDocument document)
	{
		super(document);
	}

	/// <summary>
	/// Manual Call DataCellContext for calculating
	/// </summary>
	public CustomDimensionFunctionContext(DataCellInfo cell)
	{
		// The cell is bound only by this constructor. After the document constructor, DataCellInfo
		// stays null.
		super(cell);
	}

}
