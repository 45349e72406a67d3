package ixtavan.offline;

import java.util.TreeSet;

/** Collects a baseline profile of the scene. To be subtracted from similar images scans that follow.
 * We need enough data to recompute pixel stats as new images are averaged in.
 * To optimize space, we use delta (+/-) from an origin instead of temperature.
 */
public class BgFrame implements TempForwardIterator {
	protected int m_width;
	protected int m_height;
	protected int m_origin;  // where delta is zero
	protected int m_num_samples;
	private short[] m_data = null;  // read access via get_data()
	protected int m_mode;
	protected BadBitsManager m_badbits;
	
	public static final int MODE_NULL = 0;
	public static final int MODE_AVG = 1;
	public static final int MODE_NEIGHBOR = 2;
	public static final int MODE_IMGDEV = 3;
	public static final int MODE_PIXDEV = 4;
	private static final String[] MODESTRS = {"null", "avg", "neighbor", "imgdev", "pixdev"};
	public static String modestr(int m) {
		return (m>=0 && m<MODESTRS.length) ? MODESTRS[m] : "*invalid*";
	}
	
	public BgFrame() {
		m_origin = m_num_samples = 0;
	}
	
	/**
	 * Switching to a different mode builds a new manager from the current background stats.
	 * Re-sending the same mode only updates the threshold. Only MODE_IMGDEV has a manager; any
	 * other mode clears it, so no pixel is skipped.
	 */
	public void setBadBitMode(int mode, float threshold) {
		// Invoke after loading bg. Used before applying to img.
		if (m_mode == mode) {
			if (m_badbits != null) {  // just update threshold
				m_badbits.setThreshold(threshold);
			}
		} else {
			m_mode = mode;
			switch (mode) {
			case MODE_IMGDEV:
				m_badbits = new ImgDevBadBits(threshold, this);
				break;
			default:
				m_badbits = null;
			}
		}
	}
	
	public boolean isLoaded() { return m_num_samples > 0; }
	
	/**
	 * Loops over img.getSize(), so the image must not be larger than the background. setTemp keeps
	 * any cached TempProfile of img in step with each change.
	 */
	public void applyTo(ImageWrap img) {
		TempForwardIterator it = this.iterator();
		for (int i=0; i<img.getSize(); ++i) {
			int delta = it.getDelta(i);
			if (m_badbits==null || ! m_badbits.isBad(i, delta)) {
				int newval = img.getTemp(i) - delta;
				img.setTemp(i, newval);
			}
		}
	}
	
	public TreeSet<Integer> getBadBitIndices() {
		return m_badbits==null? null : m_badbits.getIndices(this);
	}
	
	public int load(ImageWrap img) {
		m_width = img.getWidth();
		m_height = img.getHeight();
		m_mode = MODE_NULL;  // Client can set mode
		m_badbits = null;

		TempProfile tp = img.getOrComputeTempProfile(null);
		m_origin = tp.getMean();
		if (m_origin == TempProfile.INVALID) throw new ArithmeticException("Invalid mean");
		initStorage(img.getSize());
		
		// load delta array
		int num_big = 0;
		for (int i=0; i<img.getSize(); ++i) {
			// Deltas are truncated to short. The return value counts deltas outside -128..127.
			short delta = (short)(img.getTemp(i) - m_origin);
			setDelta(i, delta);
			if (delta < Byte.MIN_VALUE || delta > Byte.MAX_VALUE ) ++num_big;
		}
		m_num_samples = 1;  // the data now holds this image alone
		return num_big;
	}
	
	/**
	 * This is a weighted mean that uses the count of samples already taken. For example, with 3
	 * samples, curval 10 and newval 14, the result is (30+14)/4 = 11.
	 */
	protected short runningAvg(short curval, short newval) {
		return (short)Math.round(((float)(m_num_samples * curval + newval)) / (m_num_samples+1));
	}
	
	@Override
	public int getWidth() { return m_width; }
	
	@Override
	public int getHeight() { return m_height; }
	
	@Override
	public int getSize() {
		return m_width * m_height;
	}
	
	@Override
	public String getDescription() {
		return "mode=" + modestr(m_mode) + ";" + "origin=" + m_origin + ";" +
			"samples=" + m_num_samples + ";" +
			(m_badbits==null ? "" : "badbits=" + m_badbits.countBadBits(this) + ";") ;
	}
	
	@Override
	public int getTemp(int x, int y) {
		return m_origin + m_data[m_width*y + x]; 
	}
	
	@Override
	public int getTemp(int i) {
		return m_origin + m_data[i]; 
	}
	
	@Override
	public int getDelta(int i) { return m_data[i]; }
	
	/**
	 * Returns the internal array itself, so writes to it change the background.
	 */
	public final short[] get_data() {
		return m_data;
	}
	
	public int length() { return m_data==null ? 0 : m_data.length; }
	
	protected void initStorage(int size) {
		// Reuses the existing array when the size already matches.
		if (m_data == null || m_data.length != size) m_data = new short[size];
	}
	
	protected void setDelta(int index, short delta) {
		m_data[index] = delta;
	}

	/** Add an image to the backround calculation.
	 * Leads to an accurate rolling average, but not complete stats because each
	 * delta is subject to rounding errors.
	 * @param img - image to add to stats
	 * @return Always 0.
	 */
	public int add(ImageWrap img) {
		// The first image sets the origin. Later images are stored as deltas from that same
		// origin.
		if (m_data == null) {
			load(img);
		} else {
			if (m_data.length != img.getSize()) {
				throw new ArrayIndexOutOfBoundsException(
						"Bg length=" + m_data.length + " img size=" + img.getSize());
			}
			for (int i=0; i<m_data.length; ++i) {
				short newdelta = (short)(img.getTemp(i) - m_origin);
				short curdelta = m_data[i];
				short avgdelta = this.runningAvg(curdelta, newdelta);
				m_data[i] = avgdelta;
			}
			++m_num_samples;
		}
		return 0;
	}

	/**
	 * Returns this frame itself, so getDelta reads the stored deltas directly.
	 */
	public TempForwardIterator iterator() {
		return this;
	}
}
