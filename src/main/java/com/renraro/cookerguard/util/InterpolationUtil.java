/*
 * Bilinearly blends four corner values by two percentages from 0 to 100, truncating toward zero;
 * percentX 50 and percentY 0 give the midpoint of lowX and highX.
 */
package com.renraro.cookerguard.util;

public class InterpolationUtil {
	public static int getBilinearInterpolation(int lowX, int highX, int lowY, int highY, double percentX, double percentY) {
		double valMin, valMax;
		double percentX01 = percentX / 100;
		double percentY01 = percentY / 100;
		
		valMin  = lowX  * (1 - percentX01) * (1 - percentY01);	// Lower Left
		valMin += highX * percentX01 * (1 - percentY01);		// Lower Right
		valMax  = lowY  * (1 - percentX01) * percentY01;		// Upper Left
		valMax += highY * percentX01 * percentY01;				// Upper Right
		
		return (int) (valMin + valMax);
	}
}
