/*
 * Describes how a temperature image maps to gray levels: it holds the temperature range, an
 * optional mean, standard deviation and count of distinct values, plus a bit depth, scale and
 * offset. A profile is built from a histogram, by scanning every pixel of a TempForwardIterator
 * (optionally feeding each pixel to a Hotspots visitor), by copying, or by parsing the
 * "key=value;" text that toString emits. The histogram and scan paths end in remainingStats, which
 * derives bit depth, scale and offset from min and max. getGrayValue and fromGrayValue then
 * convert between temperatures and those gray levels.
 */
package ixtavan.offline;

import java.util.TreeMap;

/**
 * Encompasses the TemperaPic image raw format (sans-header)
 * A descriptive object that suffices to convert image from/to 16-bit (or smaller) representation
 */
public class TempProfile {
	/**
	 * Sentinel for fields that were not computed or were absent from a parsed description;
	 * toString leaves out optional fields that hold it.
	 */
	public static final int INVALID = -30000;	

	private int m_min_temp;
	private int m_max_temp;
	private int m_cardinality;
	private int m_bitdepth;
	private int m_mean;
	private int m_stdev;
	private int m_offset;
	private int m_scale;
	
	/**
	 * C-tor duplicator
	 * @param rhs profile to copy
	 */
	public TempProfile(TempProfile rhs) {
		m_min_temp =    rhs.m_min_temp;
		m_max_temp =    rhs.m_max_temp;
		m_cardinality = rhs.m_cardinality;
		m_bitdepth =    rhs.m_bitdepth;
		m_mean =        rhs.m_mean;
		m_stdev =       rhs.m_stdev;
		m_offset =      rhs.m_offset;
		m_scale = 	    rhs.m_scale;
	}

	/**
	 * Builds the profile from a histogram (TreeMap): min and max are its first and last keys,
	 * mean and stdev are left INVALID
	 */
	public TempProfile(TreeMap<Integer, Integer> histo) {
		// An empty map makes firstKey throw NoSuchElementException, so the histogram needs at
		// least one entry.
		m_min_temp = histo.firstKey();
		m_max_temp = histo.lastKey();
		m_cardinality = histo.size();
		
		m_mean = m_stdev = INVALID;
		remainingStats();
	}

	public TempProfile(TempForwardIterator it) {
		compute(it, null);
	}
	
	public TempProfile(TempForwardIterator it, Hotspots hs) {
		compute(it, hs);		
	}
	
	private void compute(TempForwardIterator it, Hotspots hs) 
	{		
		// Sums are taken relative to the first pixel so that squared deviations stay small; the
		// mean is shifted back by base afterwards.
		int base  = it.getTemp(0, 0);
		int sum   = 0;
		long sum2 = 0;
		// Bounds start outside the expected range so that the first pixel replaces both.
		m_min_temp = 30000; m_max_temp = -30000;
		int wid = it.getWidth();
		int hgt = it.getHeight();
		for (int y = 0; y < hgt; y++)
			for (int x = 0; x < wid; x++) {
				int t = it.getTemp(x, y);  
				int adjusted = t - base;
				sum += adjusted;
				sum2 += ((long) adjusted*adjusted);
				if(m_min_temp > t) m_min_temp = t;
				if(m_max_temp < t) m_max_temp = t;
				if (hs != null) hs.visit(x, y, t);
			}
		int count = it.getSize();
		m_mean = Math.round((float)sum/count)+base;
		// Population standard deviation from n·Σd² − (Σd)² over n; e.g. deviations 0, 2, 4 give
		// sqrt(3·20 − 36)/3 = sqrt(24)/3 ≈ 1.63, rounded to 2, and a mean of 6/3 = 2 plus base.
		m_stdev = (int) Math.round(Math.sqrt(count*sum2 - (long) sum*sum)/count);
		// Distinct values are not counted during the scan, so cardinality stays INVALID and
		// toString omits it.
		m_cardinality = INVALID;
		remainingStats();		
	}
	
	public TempProfile(String descr) {
		if(!fromString(descr))
			throw new UnsupportedOperationException("Description parse error");
	}
	
	/**
	 * Only widens min and max; bit depth, scale and offset keep their old values until
	 * remainingStats is called.
	 */
	public void updateMinMax(TempProfile rhs) {
		if(m_min_temp > rhs.m_min_temp) m_min_temp = rhs.m_min_temp;
		if(m_max_temp < rhs.m_max_temp) m_max_temp = rhs.m_max_temp;
	}
	
	public void remainingStats() 
	{
		// Bit depth doubles through 4, 8 and 16 until 2^depth exceeds the range. For example, min
		// 20 and max 119 give range 100, depth 8 (256 levels), scale 256/100 = 2 and offset (256 −
		// 200)/2 = 28, which centres the used levels. A range of 65536 or more throws.
		int range = m_max_temp - m_min_temp + 1;
		m_bitdepth = 4;		
		while (m_bitdepth <= 16) {
			int ub = 2 << (m_bitdepth-1);
			if (range < ub) break;
			m_bitdepth <<= 1;
		}
		if(m_bitdepth > 16)
			throw new IndexOutOfBoundsException("Range too large: " + range);
		
		int ub = 2 << (m_bitdepth-1);
		m_scale = ub / range;
		m_offset = (ub - m_scale*range) / 2;
	}
	
	/**
	 * Accessors
	 */
	
	public int getMin() {
		return m_min_temp;
	}
	
	public int getMax() {
		return m_max_temp;
	}
	
	public int getCardinality() {
		return m_cardinality;
	}
	
	public int getBitDepth() {
		return m_bitdepth;
	}
	
	public int getMean() {
		return m_mean;
	}
	
	public int getStdev() {
		return m_stdev;
	}
	
	/**
	 * Works like updateMinMax for a single value: the range grows to include newval and the
	 * derived fields stay as they were.
	 */
	public void tweak(int oldval, int newval) {
		if (m_min_temp > newval) m_min_temp = newval;
		if (m_max_temp < newval) m_max_temp = newval;		
	}

	/**
	 * With the example profile, 20 maps to 28 and 119 maps to 99·2 + 28 = 226; temperatures
	 * outside min..max are not clamped.
	 */
	public int getGrayValue(int temp) {
		int zerobase = temp - m_min_temp;
		int scaled = zerobase * m_scale;
		int shifted = scaled + m_offset;
		return shifted;
	}
	
	/**
	 * Inverse of getGrayValue; a level between mapped steps, such as 227 with scale 2 and offset
	 * 28, leaves a remainder and throws ArithmeticException.
	 */
	public int fromGrayValue(int val) {
		int scaled = val - m_offset;
		int zerobase = scaled / m_scale;
		if(scaled % m_scale != 0)
			throw new ArithmeticException("Value " + val + " doesn't divide by scale=" + m_scale);
		int temp = zerobase + m_min_temp;
		return temp;
	}
	
	public String toString() {
		return  "min="       +  m_min_temp       + ";"    +
				"max="       +  m_max_temp       + ";"    +
				(m_cardinality == INVALID ? "" : ("card=" + m_cardinality + ";")) +
				"bitdepth="  +  m_bitdepth       + ";"    +
				(m_mean == INVALID ? "" : ("mean=" + m_mean + ";"))             +
				(m_stdev == INVALID ? "" : ("stdev=" + m_stdev + ";")) +
				"offset="    +  m_offset         + ";"    +
				"scale="     +  m_scale          + ";"   ;
	}
	
	private boolean fromString(String text) 
	{
		boolean ok = true;

		// Optional keys that are absent stay INVALID, so toString output parses back.
		m_min_temp   = INVALID;
		m_max_temp   = INVALID;
		m_cardinality= INVALID;
		m_bitdepth   = INVALID;
		m_mean       = INVALID;
		m_stdev      = INVALID;
		m_offset     = INVALID;
		m_scale      = INVALID;

		// Pieces without "=" and unknown keys are skipped; a malformed number makes parseInt throw
		// NumberFormatException.
		String[] kvs = text.split(";");
		
		for(String kvPair : kvs) {
			String[] kv = kvPair.split("=",2);
			if(kv.length == 2) {
				if(     kv[0].equals("min"))     m_min_temp   = Integer.parseInt(kv[1]);
				else if(kv[0].equals("max"))     m_max_temp   = Integer.parseInt(kv[1]);
				else if(kv[0].equals("card"))    m_cardinality= Integer.parseInt(kv[1]);
				else if(kv[0].equals("bitdepth"))m_bitdepth   = Integer.parseInt(kv[1]);
				else if(kv[0].equals("mean"))    m_mean       = Integer.parseInt(kv[1]);
				else if(kv[0].equals("stdev"))   m_stdev      = Integer.parseInt(kv[1]);
				else if(kv[0].equals("offset"))  m_offset     = Integer.parseInt(kv[1]); 
				else if(kv[0].equals("scale"))   m_scale      = Integer.parseInt(kv[1]); 
			}
		}		
		// Mean, stdev and card may be missing, but min, max, bitdepth, offset and scale are
		// required; the constructor throws when this returns false.
		return ok && m_min_temp != INVALID && m_max_temp != INVALID && m_bitdepth != INVALID 
		&& m_offset != INVALID && m_scale != INVALID;
	}
}
