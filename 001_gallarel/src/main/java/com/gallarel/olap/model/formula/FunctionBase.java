package com.gallarel.olap.model.formula;

/**
 * Implementations here log failures and return a fallback value.
 */
public abstract class FunctionBase
{

	/**
	 * Calculates the value of the function. This method must be overriden by the subclasses.
	 */
	public abstract Object Evalute(Object[] params);
}
