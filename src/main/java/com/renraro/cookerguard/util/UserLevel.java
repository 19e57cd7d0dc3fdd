/*
 * Defines byte access levels: CONSUMER 10, TECHNICIAN 30, SYSTEM 64, the two base levels plus
 * SYSTEM, and NO_ONE at Byte.MAX_VALUE. getToStringValue names each level and shows any other byte
 * as UNKNOWN(n).
 */
package com.renraro.cookerguard.util;

public class UserLevel {
	public static final byte NO_ONE = Byte.MAX_VALUE;
	
	public static final byte CONSUMER = 10;
	public static final byte TECHNICIAN = 30;
	
	public static final byte SYSTEM = 32 * 2;
	/**
	 * 64 + 10 = 74 and 64 + 30 = 94 both fit in a byte, so these remain constant expressions
	 * usable as case labels below.
	 */
	public static final byte CONSUMER_SYSTEM = SYSTEM + CONSUMER; 
	public static final byte TECHNICIAN_SYSTEM = SYSTEM + TECHNICIAN;
	
	public static String getToStringValue (byte userLevel) {
		String result = "";
		
		switch (userLevel) {
		case NO_ONE:
			result = "NO_ONE";
		break;
		
		case CONSUMER:
			result = "CONSUMER";
		break;
		
		case TECHNICIAN:
			result = "TECHNICIAN";
		break;
		
		case SYSTEM:
			result = "SYSTEM";
		break;
		
		case CONSUMER_SYSTEM:
			result = "SYSTEM (CONSUMER)";
		break;		
		
		case TECHNICIAN_SYSTEM:
			result = "SYSTEM (TECHNICIAN)";
		break;
		
		default:
			result = "UNKNOWN(" + userLevel + ")";
		}
		
		return result;
	}
	
	public static byte GetCurrent () {
		return TECHNICIAN; // Maybe add a SYSTEM in front of this?
	}
}
