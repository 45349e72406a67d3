package ixtavan.offline;

/** Divides an image into tiles and tracks the highest temperatures of each.
 * Yields easy low-resolution localization and alert generation.
 * Also tracks global min and max temperature.
 * 
 * Edge pixels are not counted into the tiles; their max is kept separately,
 * and a hot edge disqualifies any hot spot.
 */
public class Hotspots {
	/**
	 * TILESIZE is measured in pixels, and tiles are square.
	 */
	private final int TILESIZE = 32;  // make sure to distinguish tile dims from pixel dims
	private final int PER_TILE = 2;  // depth of stack of max temps
	
	// image metadata
	private int m_width, m_height, m_tile_width;
	
	/**
	 * Tiles are stored row-major, m_tile_width per row, with PER_TILE consecutive entries each.
	 */
	private short[] m_tile_maxtemps = null;  // PER_TILE highest temps per tile, highest first
	
	// min-max stats support hot spots, but we don't subtract noise because
	// noise affects individual temp so complex analysis needed
	private short m_min_temp, m_max_temp;
	// boundary max overrides any hot spots
	private short m_boundary_maxtemp;
	
	public Hotspots(int w, int h) {
		reset(w, h);
	}
	
	private int toTileDim(int v) {
		return (v + TILESIZE - 1) / TILESIZE;
	}
	
	public void reset(int w, int h) {
		m_width = w;
		m_height = h;
		m_min_temp = 30000;
		m_max_temp = -30000;
		// Rounds up so partial tiles at the right and bottom edges count. For example, w=100 gives
		// 99/32+1 = 4 tiles.
		m_tile_width = (w - 1) / TILESIZE + 1;
		int tile_height = (h - 1) / TILESIZE + 1;
		if (m_tile_maxtemps == null || m_tile_maxtemps.length != m_tile_width * tile_height * PER_TILE) {
			m_tile_maxtemps = new short[m_tile_width * tile_height * PER_TILE]; 
		}
		for (int i=0; i<m_tile_maxtemps.length; ++i) m_tile_maxtemps[i] = -30000;
		m_boundary_maxtemp = -30000;
	}
	
	/** Invoke for each pixel, to track hot spots and find the global
	 * min and max temperatures.
	 */
	public void visit(int x, int y, int t32) {
		// Values outside the short range wrap.
		short t = (short)t32;  // shouldn't exceed this
		if (m_min_temp > t) m_min_temp = t;
		if (m_max_temp < t) m_max_temp = t;
		// Edge pixels only raise the boundary max and never enter a tile.
		if (x==0 || x==m_width-1 || y==0 || y==m_height-1) {
			if (m_boundary_maxtemp < t) m_boundary_maxtemp = t;
		} else {
			int i = PER_TILE * (x/TILESIZE + (y/TILESIZE)*m_tile_width);
			// Inserts t so each tile's stack stays highest first; the lowest entry drops off. A
			// temp equal to an entry does not displace it.
			for (int j=0; j<PER_TILE; ++j) {
				if (m_tile_maxtemps[i+j] < t) {
					for (int k=j; k<PER_TILE-1; ++k) {
						m_tile_maxtemps[i+k+1] = m_tile_maxtemps[i+k];
					}
					m_tile_maxtemps[i+j] = t;
					break;
				}
			}
		}
	}
	
	/** @return Empty string if outliers not found.  Interesting spots report string. */
	public String findHotTiles(int temppct, int numtiles, boolean adjacent, int gappct) {
		// The threshold lies temppct percent of the min..max range below the max. For example, min
		// 2000, max 3000 and temppct 10 give topk 2900. A tile counts as hot only if its lowest
		// stacked temp exceeds topk, so one hot pixel is not enough. The method returns "" on a
		// hot edge, on too many hot tiles, or, when adjacent, on a spread of numtiles or more in x
		// or y.
		String rpt = "";
		// Needs at least two distinct temperatures visited since reset.
		if (temppct >= 0 && temppct < 100 && numtiles > 0 && m_min_temp < m_max_temp) {
			int gap = 0;
			if (gappct > 0 && gappct < 100) {
				adjacent = true;  // gap test needs the bounds of the hot region
				// For example, a range of 1000 with gappct 5 gives a gap of 50.
				gap = ((m_max_temp-m_min_temp)*gappct) / 100;
			}
			int topk = m_max_temp - ((m_max_temp-m_min_temp)*temppct) / 100;
			if (m_boundary_maxtemp > topk) return "";  // hot edge disqualifies
			
			rpt = "";
			int lowest_topk = 30000;
			int cnt = 0;
			int x_lb = -1;
			int x_ub = -1;
			int y_lb = -1;
			int y_ub = -1;
			for (int i=0; i<m_tile_maxtemps.length; i+=PER_TILE) {
				short t = m_tile_maxtemps[i+PER_TILE-1];
				if (t > topk) {
					++cnt;
					// The limit scales with PER_TILE even though cnt counts tiles.
					if (cnt > numtiles * PER_TILE) return "";  // too many outliers
					if (lowest_topk > t) lowest_topk = t;
					if (adjacent) {
						int x = (i/PER_TILE) % m_tile_width;
						if (x_lb == -1) {
							x_lb = x_ub = x;
						} else {
							if (x_lb > x) x_lb = x;
							if (x_ub < x) x_ub = x; 
							if (x_ub - x_lb >= numtiles) return "";  // spread too wide
						}
						int y = (i/PER_TILE) / m_tile_width;
						if (y_lb == -1) {
							y_lb = y_ub = y;
						} else {
							if (y_lb > y) y_lb = y;
							if (y_ub < y) y_ub = y; 
							if (y_ub - y_lb >= numtiles) return "";  // spread too wide
						}
					}
				}
			}
			if (cnt == 0) {
				// nothing hot, fall out
			} else if (gap !=0 && cnt != 1) {
				// Tiles outside the hot region (plus a one-tile margin) must be cooler
				// than the hot tiles by at least gap.
				int next_highest = -30000;
				for (int i=0; i<m_tile_maxtemps.length; i+=PER_TILE) {
					int x = (i/PER_TILE) % m_tile_width;
					int y = (i/PER_TILE) / m_tile_width;
					// Tiles within one tile of the hot bounding box are exempt from the gap test.
					if (x >= x_lb-1 && x <= x_ub+1 && y >= y_lb-1 && y <= y_ub+1) {
						// inside the hot region
					} else {
						// Uses each other tile's top entry, which is stricter than the hot test on
						// the lowest entry.
						short t = m_tile_maxtemps[i];  // check highest stack position
						if (t >= lowest_topk - gap) return "";  // other tile too close
						if (next_highest < t) next_highest = t;
					}
				}
				rpt = String.format("%d tiles > %.2fC gap %.2fC", cnt,
						topk/100.0f, (lowest_topk-next_highest)/100.0f);
			} else {  // just report temp range
				rpt = String.format("%d tiles > %.2fC", cnt, topk/100.0f);
			}
		}
		return rpt;
	}
}
