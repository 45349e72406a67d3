/*
 * Wraps a row-major array of integer temperatures with its width and height, serving as a
 * TempForwardIterator where each pixel's delta is its raw temperature. A TempProfile can be
 * cached; setTemp tweaks that cached profile per change, and finishUpdate then asks it for its
 * remaining stats. Images read from grey PNGs are converted in place from gray levels to
 * temperatures.
 */
package ixtavan.offline;

public class ImageWrap implements TempForwardIterator {
	private int m_width;
	private int m_height;
	private int[] m_temps;
	private TempProfile m_tprof;
	
	@Override
	public int getWidth() { return m_width; }
	
	@Override
	public int getHeight() { return m_height; }
	
	public int[] getTemps() { return m_temps; }
	
	@Override
	public int getSize() { return m_temps.length; }
	
	public TempProfile getTempProfile() { return m_tprof; }
	
	public ImageWrap(int[] temps, int width, int height ) {
		m_width = width;
		m_height = height;
		m_temps = temps;
		// A null array is replaced by a zero-filled one of width*height; a supplied array is kept
		// as given, not copied.
		if (m_temps == null) {
			m_temps = new int[width*height];
		} else {
			if (m_temps.length != m_width * m_height) {
				throw new ArrayIndexOutOfBoundsException(
					"Array length="+m_temps.length + " expecting "
					+ m_width +"x"+ m_height);  
			}
		}
		m_tprof = null;
	}
	
	@Override
	public int getTemp(int i) {
		return m_temps[i];
	}
	
	@Override
	public int getTemp(int x, int y) {
		return m_temps[y*m_width+x];
	}
	
	@Override
	public int getDelta(int i) {
		// An image has no origin, so its delta is the temperature itself.
		return m_temps[i];
	}
	
	@Override
	public String getDescription() {
		return "";
	}
	
	public void setTemp( int i, int newval ) {
		int oldval = m_temps[i];
		m_temps[i] = newval;
		if (m_tprof != null) m_tprof.tweak(oldval, newval);
	}
	
	public void setTemp( int x, int y, int newval )
	{ setTemp( y*m_width+x, newval );
	}

	public void finishUpdate()
	{ if( m_tprof != null )
		 m_tprof.remainingStats();
	}
 
	/** Returns the cached tprof, or creates one, optionally capturing hot spots.
	 */
	public TempProfile getOrComputeTempProfile(Hotspots hs) {
		TempProfile ret_tprof;
		// A non-null Hotspots always builds a new profile, which then replaces the cache.
		if (hs==null && m_tprof != null) {
			ret_tprof = m_tprof;
		} else {
			ret_tprof = new TempProfile( this, hs );
			m_tprof = ret_tprof;
		}
		return ret_tprof;
	}
	
    // Interpret int values as Gray levels, and convert back to temps 
    // in provided TempProfile space. This is an in-place update.
	public void grayValuesToTemps(TempProfile tp)
	{ m_tprof = tp;			
	  // The profile is set first, so it serves as the cache for this image.
	  for (int i=0; i<m_temps.length; ++i) {
		  m_temps[i] = tp.fromGrayValue(m_temps[i]);
	  }
	}
}
