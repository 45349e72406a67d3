/*
 * Renders an ImageWrap into an ARGB_8888 Android bitmap and saves it as a JPEG; setImage must be
 * called before getBitmap or writeJpg.
 */
package ixtavan.online;

import android.graphics.Bitmap;

import ixtavan.offline.ImageWrap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Improves on Jpeg writer for colored pics
 */
public class ColoredBitmap 
{
	Bitmap m_bm;
	ImageWrap m_img ;
	
	public void setImage (ImageWrap img) 
	{
		m_img = img;
	}
	
	public Bitmap getBitmap() 
	{
		// A new bitmap is built on every call and kept in m_bm.
		m_bm = Bitmap.createBitmap(m_img.getWidth(), m_img.getHeight(), Bitmap.Config.ARGB_8888);
		int[] line = new int[m_img.getWidth()];
		for(int h = 0; h < m_img.getHeight(); h++) {
			for(int w = 0; w < m_img.getWidth(); w++) {
				// Each value from getTemp is written unchanged as a packed ARGB pixel, so the
				// wrapped image must already hold colors.
				line[w] = m_img.getTemp(w, h);
			}
			// write the finished row into row h of the bitmap
			m_bm.setPixels(line, 0, m_img.getWidth(), 0, h, m_img.getWidth(), 1);
		}
		return m_bm;		
	}
	
	public void writeJpg(File outfile) 
	{
		Bitmap bm = getBitmap();		
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(outfile))) {
			// Quality is 90; failures are only printed, so the caller gets no error signal.
			if (!bm.compress(Bitmap.CompressFormat.JPEG, 90, os)) 
				System.out.println("Compression error");
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}				
	}
}
