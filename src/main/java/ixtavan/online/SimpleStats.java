/*
 * Keeps a running minimum, maximum and mean of the added values, along with their count.
 */
package ixtavan.online;

/**
 * A simple class to track Statistics of arrays and such
 */
class SimpleStats {
	long min;
	long max;
	long mean;
	long pop;

	public SimpleStats() {
		reset();
	}
		
	public void reset() {
		pop = 0;
		mean = 0;
		max = 0;
		min = 0;
	}

	public void addpt(long val) {
		if(pop == 0)  
			min = max = mean = val;
		else {
			if(min > val) min = val;
			if(max < val) max = val;
			// The mean is rounded at every step, so adding 1 then 2 stores 2 rather than 1.5.
			mean = Math.round((float) (mean*pop + val) / (pop + 1));
		}
		pop++;
	}
	
	public String toString() {
		return "[" + min + "," + max + "]/" + pop + "=" + mean;
	}
}
