package com.gallarel.olap.model.formula;

import com.gallarel.olap.data.Utility;

public class NumberFunctions extends OLAPFunctions
{

	public NumberFunctions()
	{
	}

	public NumberFunctions(OlapFunctionContext context)
	{
		super(context);
	}
	
	public synchronized double ABS(Object value)
	{
		double input = Utility.ToDouble(value,0d);
		// A zero input, including values that fail conversion, returns 0 without calling Math.abs.
		if(input == 0)
		{
			return 0d;
		}
		
		return Math.abs(input);
	}
	public synchronized double ACOS(Object value)
	{
		double input = Utility.ToDouble(value,0d);
		if(input == 0)
		{
			// acos(0) is pi/2, so the shortcut matches the library result.
			return Math.PI / 2;
		}
		
		return Math.acos(input);
	}
	public synchronized double ASIN(Object value)
	{
		double input = Utility.ToDouble(value,0d);
		if(input == 0)
		{
			return 0d;
		}
		
		return Math.asin(input);
	}
	
	public synchronized double ATAN(Object value)
	{
		double input = Utility.ToDouble(value,0d);
		if(input == 0)
		{
			return 0d;
		}
		
		return Math.atan(input);
	}

	public synchronized double CEIL(Object value)
	{
		double input = Utility.ToDouble(value,0d);
		if(input == 0)
		{
			return 0d;
		}
		
		return Math.ceil(input);
	}
	public synchronized double COS(Object value)
	{
		double input = Utility.ToDouble(value,0d);
		if(input == 0)
		{
			// cos(0) and exp(0) both equal 1, so these shortcuts return 1.
			return 1d;
		}
		
		return Math.cos(input);
	}
	public synchronized double EXP(Object value)
	{
		double input = Utility.ToDouble(value,0d);
		if(input == 0)
		{
			return 1d;
		}
		
		return Math.exp(input);
	}

	public synchronized double FLOOR(Object value)
	{
		double input = Utility.ToDouble(value,0d);
		if(input == 0)
		{
			return 0d;
		}
		
		return Math.floor(input);
	}

	public synchronized double LOG(Object value)
	{
		double input = Utility.ToDouble(value,0d);
		if(input == 0)
		{
			// Zero returns 0 here, not the negative infinity that Math.log(0) would give; LOG10
			// does the same.
			return 0d;
		}
		
		return Math.log(input);
	}
	
	public synchronized double LOG10(Object value)
	{
		double input = Utility.ToDouble(value,0d);
		if(input == 0)
		{
			return 0d;
		}
		
		return Math.log10(input);
	}
	
	public synchronized double RAND(Object value)
	{
		double input = Utility.ToDouble(value,0d);
		if(input == 0)
		{
			// Zero or an input that fails conversion gives a plain value in [0,1); any other input
			// scales that range, and a negative input gives a value in (input, 0].
			return Math.random();
		}
		
		return Math.random() * input;
	}
	public synchronized double ROUND(Object value)
	{
		double input = Utility.ToDouble(value,0d);
		if(input == 0)
		{
			return 0d;
		}
		
		// Math.round returns a long, which is widened back to double.
		return Math.round(input);
	}
	
	public synchronized double ROUND(Object value,int decimals)
	{
		double input = Utility.ToDouble(value,0d);
		if(input == 0)
		{
			return 0d;
		}
		
		double decimalValue = 1d;

		// The scale is 10 to the power of decimals; zero or a negative count leaves it at 1, so
		// the call rounds to a whole number.
		for (int i = 0; i < decimals; i++) {

			decimalValue *= 10d;

		}
		// Scaling, rounding and dividing back rounds to the given places: 1.2345 with 2 decimals
		// becomes 123.45, rounds to 123, and returns 1.23.
		input *= decimalValue;

		input = Math.round(input);
		
		input = input / decimalValue;
		
		return input;
	}
	
	
	public synchronized double SIN(Object value)
	{
		double input = Utility.ToDouble(value,0d);
		if(input == 0)
		{
			return 0d;
		}
		
		return Math.sin(input);
	}
	public synchronized double TAN(Object value)
	{
		double input = Utility.ToDouble(value,0d);
		if(input == 0)
		{
			return 0d;
		}
		
		return Math.tan(input);
	}
	
	
}
