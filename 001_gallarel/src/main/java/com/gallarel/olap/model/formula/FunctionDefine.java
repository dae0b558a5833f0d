/*
 * Describes a formula function by key, name, argument type codes and result type. It also carries
 * a cursor over the arguments that callers advance, read and reset while they match arguments to
 * their types. A ResultType of -1 marks an empty definition.
 */
package com.gallarel.olap.model.formula;

import com.gallarel.olap.collection.KeyValueItem;

public class FunctionDefine extends KeyValueItem
{
	/**
	 * One TYPE_ code per argument position, read back through getArgumentType.
	 */
	private int[] mArguments;
	
	public static int TYPE_STRING = 0;
	public static int TYPE_NUMBER = 1;
	public static int TYPE_OBJECT = 2;
	public static int TYPE_BOOLEAN = 3;
	public static int TYPE_ARRAYSTRING = 4;
	public static int TYPE_DATETIME = 5;
	public static int TYPE_ARRAYSOBJECT = 6;
	public static int TYPE_FIELD = 9;
	public static int TYPE_FIELD_OR_VALUE = 10;
	public int ResultType;
	
	private int mArgumentIndex;
	
	/**
	 * The cursor starts at zero, so a fresh definition points at its first argument.
	 */
	public FunctionDefine(String key, String name, int[] arguments, int resultType)
	{
		super(key,name);
		this.mArguments = arguments;
		this.ResultType = resultType;
		this.mArgumentIndex = 0;
	}
	
	public void Update(String key, String name, int[] arguments, int resultType)
	{
		this.Key = key;
		this.Value = name;
		this.mArguments = arguments;
		this.ResultType = resultType;
		this.mArgumentIndex = 0;
	}
	
	public FunctionDefine Clone()
	{
		// The copy shares the same arguments array and starts with its cursor at zero, whatever
		// the cursor of this instance is.
		return new FunctionDefine(Key, Value, mArguments, ResultType);
	}
	
	public void IncreamentArgumentsIndex()
	{
		this.mArgumentIndex++;
	}
	
	public int getArgumentIndex()
	{
		return this.mArgumentIndex;
	}
	
	public void ResetArgumentsIndex()
	{
		this.mArgumentIndex = 0;
	}
	
	public FunctionDefine()
	{	
		this.ResultType = -1;
	}
	
	public boolean IsEmpty()
	{
		// Only the no-argument constructor sets -1, so this tells default instances apart from
		// built ones.
		return this.ResultType == -1; 
	}
	
	public int getArgumentType(int idx)
	{
		// Positions past the end give -1 instead of throwing, so a caller can detect that there
		// are more arguments than the definition declares.
		if(mArguments.length > idx)
			return mArguments[idx];
		else
			return -1;
	}
}
