package ixtavan.offline;

/** Presents a view which the BG needs to gather stats consistently across
 * ImageWrap and BgFrame.
 */
public interface TempForwardIterator {
	int getTemp(int i);
	int getTemp(int x, int y);
	/**
	 * For BgFrame this is the offset from its origin; for ImageWrap it is the raw temperature.
	 */
	int getDelta(int i);
	int getWidth();
	int getHeight();
	String getDescription();
	int getSize();
}
