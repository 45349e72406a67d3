package ixtavan.offline;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReaderInt;
import ar.com.hjg.pngj.PngWriter;

import java.io.File;

/** Handles transfer of thermal image (TempForwardIterator) to PNG. Done here for a cleaner API,
 * in order to isolate the two different types of conversions. When reading, the source must be a
 * greyscale PNG without palette or alpha, carrying its TempProfile in the "Comment" text.
 */
public class TaPng {
	public static ImageWrap readPng(File infile) {
		// Pixels are first stored as raw gray levels. They become temperatures only after the
		// Comment profile has been parsed.
		PngReaderInt pr = new PngReaderInt(infile);
		int width = pr.imgInfo.cols;
		int height = pr.imgInfo.rows;
		ImageWrap img = new ImageWrap(null, width, height) ;
		try {
			if( ! pr.imgInfo.greyscale ) throw new UnsupportedOperationException("Input not greyscale");
			if( pr.imgInfo.indexed ) throw new UnsupportedOperationException("Input indexed/paletted");
			if( pr.imgInfo.alpha ) throw new UnsupportedOperationException("Input has alpha");
		
			for (int h=0; h<height; ++h) {
				ImageLineInt row = pr.readRowInt(); 
				int[] line = row.getScanline();
				for (int w=0; w<width; ++w) {
					img.setTemp(w, h, line[w]);
				}
			}
			// Text chunks stored after the image data are only available once end() has read the
			// rest of the file.
			pr.end();
		} finally {
			pr.close();  // end() closes it too; this covers a throw before it
		}
		
		String comm = pr.getMetadata().getTxtForKey("Comment");
		// Without the profile, gray levels cannot be mapped back to temperatures.
		if (comm.equals("")) throw new UnsupportedOperationException("Input no description");
		TempProfile tp = new TempProfile( comm );
		img.grayValuesToTemps(tp);
		
		return img;
	}
	
	
	public static void writePng(File outfile, TempForwardIterator img, TempProfile tp) {
		// The bit depth comes from the profile. The image has no alpha, is greyscale and is not
		// indexed, which is what readPng accepts.
		ImageInfo ii = new ImageInfo( img.getWidth(), img.getHeight(), tp.getBitDepth(), false, true, false );
		// The true argument allows an existing file to be overwritten.
		PngWriter pw = new PngWriter(outfile, ii, true);
		pw.getMetadata().setText( "Source", "SyreLio" );
		pw.getMetadata().setText( "Software", "SyreLio Lossless Gray" );
		
		String comm = tp.toString();
		// readPng rejects a file without this Comment.
		if( comm != null && ! comm.equals("") )
			pw.getMetadata().setText( "Comment", comm );
		String descr = img.getDescription();
		if (descr != null && ! descr.equals("")) 
			pw.getMetadata().setText( "Description", descr );
		
		// One row buffer is reused for every row.
		ImageLineInt row = new ImageLineInt(ii);
		int[] line = row.getScanline();
		for (int h=0; h<img.getHeight(); ++h) {
			for (int w=0; w<img.getWidth(); ++w) {
				line[w] = tp.getGrayValue( img.getTemp(w, h) );
			}
			pw.writeRow(row);
		}
		pw.end();
	}
	
}
