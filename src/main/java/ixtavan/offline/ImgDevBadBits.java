package ixtavan.offline;

import java.util.TreeSet;

/** Flags pixels whose background delta exceeds a threshold given in units of the background's stdev. */
class ImgDevBadBits implements BadBitsManager {
	// set at init
	private int m_mean; 
	private int m_stdev;
	
	// set at init; updatable via setter
	private float m_threshold; // in units of stdev
	private int m_threshtemp;  // corresponding temperature delta
	
	ImgDevBadBits(float threshold, BgFrame bg) {
		// The stdev is taken once, over the background's stored temps. Later setThreshold calls
		// only rescale it.
		TempProfile tp = new TempProfile(bg.iterator());
		m_mean = tp.getMean();
		m_stdev = tp.getStdev();
		this.setThreshold(threshold);
	}

	@Override
	public boolean isBad(int index, int delta) { 
		// Compares the delta's magnitude against the threshold. For example, stdev 50 and
		// threshold 2.5 give 125, so a delta of -130 is bad. The index is not used.
		return Math.abs(delta) > m_threshtemp;
	}

	@Override
	public TreeSet<Integer> getIndices(BgFrame bg) {
		TreeSet<Integer> indices = new TreeSet<Integer>();
		TempForwardIterator it = bg.iterator();
		for (int i=0; i<it.getSize(); i++) {
			int delta = it.getDelta(i);
			if (isBad(i, delta)) indices.add(i);
		}
		return indices;
	}

	@Override
	public int countBadBits(BgFrame bg) {
		TempForwardIterator it = bg.iterator();
		int numbad=0;
		for (int i=0; i<it.getSize(); ++i) {
			int delta = it.getDelta(i);
			if (isBad(i, delta)) ++numbad;
		}
		return numbad;
	}

	@Override
	public void setThreshold(float threshold) {
		m_threshold = threshold;
		m_threshtemp = Math.round(m_stdev * m_threshold);
	}
	

}
