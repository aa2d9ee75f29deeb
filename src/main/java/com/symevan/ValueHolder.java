/*
 * Holds one string, read and written through static methods that take the holder; toString returns
 * it (null if never set), and compareTo ranks every holder as equal.
 */
package com.symevan;

public class ValueHolder implements Comparable {  
  
    private String value;  
    
    @Override
    public int compareTo(Object another) {  
        return 0;  
    }  
  
    public static String getValue(ValueHolder obj) {  
        return obj.value;  
    }  
  
    public static void setValue(ValueHolder obj, String value) {  
        obj.value = value;  
    }
    
    @Override
    public String toString()
    {
    	return this.value;
    }
    
}
