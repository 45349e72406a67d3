package ixtavan.offline;

import java.util.TreeMap;

/** Builds a count-bin histogram of temperatures, as integer Centigrade * 100.
 * Allows translation between slot # and temperature.
 */
public class Histo {
	private int m_histo[];  // histogram of temperatures
	private int m_min;
	private int m_max;
	
	/** Constructor
	 * @param count  number of slots
	 * @param it  source of temps
	 * @param min  used to determine bounds
	 * @param max  of histogram 
	 */
	public Histo(int count, TempForwardIterator it, int min, int max ) {
		m_min = min;
		m_max = max;
		m_histo = new int[count];
		
		for (int i=0; i<it.getSize(); ++i) {
			int t = it.getTemp(i);
			int slot = temp2slot( t );
			m_histo[slot]++;
		}
	}
	
	public int temp2slot( int temp )
	{
		// The range min..max is treated as max-min+1 values spread over the slots, and
		// out-of-range temps fall into the end slots. For example, with 10 slots and 0..999, temp
		// 500 gives 10*500/1000 = 5.
		int slot = ( m_histo.length*(temp-m_min) / (m_max-m_min+1) ); 
		if( slot < 0) slot = 0;
		if( slot > m_histo.length - 1 ) slot = m_histo.length - 1;
		return slot;
	}

	public int slot2temp( int slot )
	{
		// Gives the lower edge of the slot. With the same example, slot 5 gives 0+1000*5/10 = 500.
		int temp = m_min + ( (m_max - m_min + 1) * slot / m_histo.length );
		return temp;
	}
	
	public String slot2tempstr(int slot) {
		return String.format( "%.2fC", slot2temp(slot)/100.0f );
	}
	
	public String check_topk_temps( int temppct, int max_pop ) {
		if (temppct >= 100 || max_pop <= 0) return "";
		int cnt = 0;
		// With 100 slots and temppct 20, the limit is 80, so slots 80..99 are summed. The method
		// returns "" once more than max_pop pixels are that hot.
		int limit = (100 - temppct) * m_histo.length / 100;
		for (int i=m_histo.length-1; i >= limit; --i) {
			cnt += m_histo[i];
			if (cnt > max_pop) return "";
		}
		return "Count(temp > "+slot2tempstr(limit)+ ") = " + cnt;  
	}
	
	public String check_topk_pixels( int pixcnt, int temppct ) {
		if (pixcnt <= 0 || temppct >= 100) return "";
		int max_temp_slot = (100 - temppct) * m_histo.length / 100;
		int cnt = 0;
		// Unlike check_topk_temps, the boundary slot itself is not counted here.
		for (int i=m_histo.length-1; i > max_temp_slot; --i) {
			cnt += m_histo[i];
			if (cnt > pixcnt) return "";
		}
		return "Pixel #" + cnt + " < " + slot2tempstr(max_temp_slot); 
	}
	
	public boolean has_hotspot(int threshold) {
		return !check_topk_temps(20,threshold*20).equals("") 
			|| !check_topk_pixels(64, threshold*8).equals("");
	}
	
	/**
	 * Returns the internal counts, not a copy.
	 */
	public int[] getArray() { return m_histo; }
	
	
	/** Compute histogram of distinct integer values. Useful with grayscale 0..255. */
	public static TreeMap<Integer,Integer> computeFullHisto(int[] temps) {
		TreeMap<Integer,Integer> histo = new TreeMap<Integer,Integer>();
		for (int t : temps) {
			Integer cur = histo.get(t);
			int i = (cur==null) ? 0 : cur;
			histo.put(t, i+1);
		}
		return histo;
	}
}
