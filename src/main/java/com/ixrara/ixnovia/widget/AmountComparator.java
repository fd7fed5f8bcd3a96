/*
 * Sorts ResultHolder objects by their numeric value, largest first, through the raw Comparator
 * interface: compare casts both arguments and hands them to compareValue, which turns each value
 * into a double.
 */
package com.ixrara.ixnovia.widget;

import com.ixrara.ixnovia.model.ResultHolder;

import java.util.Comparator;

public class AmountComparator implements Comparator {
	
	public int compareValue(ResultHolder obj1, ResultHolder obj2) {
		  
		// A null value, an unsupported type or a string that does not parse counts as -1. Strings
		// have "元" removed first.
		double value1 = -1 ;
		
		if(obj1.getValue()!=null){
			try {
				// Nested ternaries pick the conversion by runtime type, e.g. Integer 5 gives 5.0
				// and "12.5元" gives 12.5; the -1 fallback places such holders after every
				// non-negative amount.
				value1 = obj1.getValue() instanceof Double?(Double)obj1.getValue():(obj1.getValue() instanceof Integer?(Integer)obj1.getValue():(obj1.getValue() instanceof String?  Double.parseDouble(((String)obj1.getValue()).replace("元", "")):-1));
			} catch (NumberFormatException e) {
				value1 = -1;
			}
		}
		
		double value2 =-1;
		if(obj2.getValue()!=null){
			try {
				value2 = obj2.getValue() instanceof Double?(Double)obj2.getValue():(obj2.getValue() instanceof Integer?(Integer)obj2.getValue():(obj2.getValue() instanceof String?  Double.parseDouble(((String)obj2.getValue()).replace("元", "")):-1));
			} catch (NumberFormatException e) {
				value2 = -1;
			}
		}
	    
		//降序排列
		return Double.compare(value2, value1);
	}
	
	@Override
	public int compare(Object obj1, Object obj2){
		// Arguments that are not ResultHolder fail here with ClassCastException.
		return compareValue((ResultHolder)obj1,(ResultHolder)obj2);
	}

}
