/*
 * Lets a background frame skip subtracting pixels flagged bad.
 */
package ixtavan.offline;

import java.util.TreeSet;

interface BadBitsManager {
	boolean isBad(int index, int delta);
	TreeSet<Integer> getIndices(BgFrame bg);
	int countBadBits(BgFrame bg);
	void setThreshold(float threshold);
}
