/*
 * Finds defective pixels in a device's pixel map file "1.bin" under folderPath from a set of
 * captured frames and zeroes their entries. correctFrame backs up the map (Factory.1.bin only
 * once, 1.bin.old on every run) and counts entries that are already zero. It then sums the frames,
 * pads the sum with a mirrored 4-pixel border, and measures each pixel against the median of a
 * 32-pixel ring around it. Pixels whose deviation lies 4 standard deviations or more from the mean
 * are cleared in 1.bin through clearPixels. Map entries are 4-byte ints when pixelSize is 1 and
 * 8-byte longs otherwise; restoreBackup and deleteBackup manage the copies.
 */
package syrelio.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

public class PixelCorrector 
{
	private static PixelCorrector instance = null;
	
	private SyreLioAPI api = null;
	private Context context = null;
	
	private String folderPath = null;
	
	/**
	 * Per-pixel sum over all frames, row-major with width*height entries; stays null until
	 * correctFrame allocates it, so loadAverages must run after that.
	 */
	private int[] sumFrame = null;
	/**
	 * The sum frame with a mirrored border, (width+8)*(height+8) entries, indexed by the row
	 * stride width+8.
	 */
	private int[] paddedImage = null;
	/**
	 * Each pixel's summed value minus its ring median, row-major in the same order as sumFrame, so
	 * an index here is also an entry index in 1.bin.
	 */
	private double[] deviations = null;
	
	private int pixelSize = 0; //1: pixels are stored as int, otherwise as long.
	
	/**
	 * Defaults only; correctFrame replaces them with its arguments before any padding or indexing.
	 */
	private int width = 384, height = 288;
	/**
	 * isStable reports instability when the summed frame's standard deviation divided by its mean
	 * exceeds this.
	 */
	private static final double COEFFICIENT_LIMIT = 0.06;
	private static final String MAINTENANCE_TAG = "Maintenance:BPR";
	
	/**
	 * The ring in medianOfNeighbors lies 4 pixels out, so every image pixel's ring has to fall
	 * inside a border of exactly this width.
	 */
	private final int borderLeft = 4, borderTop = 4;
	private final int defaultValue = 0xf03f; //61503 in dec
	private final int initialValue = 0;
	
	protected PixelCorrector()
	{
		
	}
	
	/**
	 * Arguments matter only on the first call; later calls return the existing instance with the
	 * first call's context, API, folder and pixel size.
	 */
	public static PixelCorrector getInstance(Context context, SyreLioAPI api, String folderPath, int pixelSize)
	{
		if(instance == null)
		{
			instance = new PixelCorrector(context, api, folderPath, pixelSize);
		}
		
		return instance;
	}
	
	private PixelCorrector(Context context, SyreLioAPI api, String folderPath, int pixelSize)
	{
		super();
		this.api = api;
		this.context = context;
		this.folderPath = folderPath;
		this.pixelSize = pixelSize;
	}
	/**
	 * Sums the frames per pixel index, then tests the coefficient of variation; for example, a
	 * mean of 1000 with a deviation of 70 gives 0.07 and returns false, while 50 gives 0.05 and
	 * returns true.
	 */
	public boolean isStable(int[][] frameArray, int width, int height) throws Exception
	{
		double[] avgValues = new double[width*height];
		
		for(int i = 0; i < frameArray.length; i++)
		{
			for(int j = 0; j < frameArray[i].length; j++)
			{
				avgValues[j] += frameArray[i][j];
			}
		}
		
		Statistics stats = new Statistics(avgValues);
		
		if((stats.standardDeviation()/stats.mean() > COEFFICIENT_LIMIT))
		{
			return false;
		}
		
		return true;
	}
	 /**
	  * Population statistics: mean and variance divide by the element count, not by count minus
	  * one.
	  */
	 public class Statistics 
	 {

	  double[] values;
	  double count;

	  public Statistics(double[] values) 
	  {
	    this.values = values;


	    count = values.length;

	  }

	  double mean() 
	  {
	    double sum = 0.0;
	    for (double a : values)
	      sum += a;
	    return sum / count;
	  }

	  double variance() 
	  {
	    double mean = mean();

	    double temp = 0;
	    for (double a : values) 
	    {
	      temp += (mean - a) * (mean - a);
	    }

	    return temp / count;
	  }

	  double standardDeviation() 
	  {
	    return Math.sqrt(variance());
	  }
	  
	  /**
	   * Sorting a copy leaves values in their original order. With an even count the two middle
	   * values are averaged, so [1,3,5,7] gives (3+5)/2 = 4.
	   */
	  public double median() 
	  {
		  double[] valCopy = new double[values.length];
		  System.arraycopy(values, 0, valCopy, 0, valCopy.length); 
		  Arrays.sort(valCopy);
		  double median;
		  if (values.length % 2 == 0)
		    median = (valCopy[valCopy.length / 2] + valCopy[valCopy.length / 2 - 1]) / 2;
		  else
		       median = valCopy[valCopy.length / 2];
		  return median;
		}
	 }
		 
	/**
	 * Returns {entries already zero, that count plus entries newly zeroed}. Because 1.bin.old is
	 * overwritten on each run, restoring from it only undoes the latest run; Factory.1.bin keeps
	 * the state from the first run.
	 */
	public int[] correctFrame(int[][] frameArray, int width, int height) throws Exception
	{
		File fileSrc = new File(folderPath + "/1.bin");
		PreferenceManager.getDefaultSharedPreferences(this.context); 
		
		if(!fileSrc.exists())
		{
			throw new Exception("Could not find 1.bin file!");
		}
		
		File fileFactory = new File(folderPath + "/Factory.1.bin");
		
		if(!fileFactory.exists())
		{
			copyFile(fileSrc, fileFactory);
		}

		File fileOld = new File(folderPath + "/1.bin.old");
		copyFile(fileSrc, fileOld);
		
		//Detect pixels with values of all "0", total of all pixels of 0 value.
		int zeroPixels = countZeroPixels(fileSrc);
		
		//init sumFrame array.
		sumFrame = new int[width*height];
		
		//Summarise the value of each pixel of each of the frames.
		for(int i = 0; i < frameArray.length; i++)
		{
			for(int j = 0; j < frameArray[i].length; j++)
			{
				sumFrame[j] += frameArray[i][j];
			}
		}
		
		//Set width and height.
		this.width = width;
		// padFrame and the index helpers read these fields, so they must be set before padding.
		this.height = height;
		
		//Pad the image, the border is filled by mirroring the edges.
		paddedImage = padFrame(sumFrame, borderLeft);
	
		//compute the difference between the value of a pixel and the median value of the 32 pixels around it, this is the deviation.
		//Store all values in deviations array to compute mean, SD of image (deviation).
		computeDeviations();

		//Detect pixels with deviation > 4*SD, replace them with a zero.
		int pixelsRemoved = findAndRemoveOutliers();
		// clearPixels counts only entries that were nonzero, so no pixel is counted both here and
		// in zeroPixels.
		pixelsRemoved = pixelsRemoved + zeroPixels;	
		
		if(this.api != null)
		{
			// Reloads device data and restarts video once 1.bin has been rewritten.
			this.api.ReloadDeviceData();
			this.api.StartVideo();
		}
		
		return new int[]{zeroPixels, pixelsRemoved};
	}
	
	
	/**
	 * pointer indexes paddedImage; i starts 4 columns left and 4 rows up, at the corner of a 9x9
	 * square. The walk goes 9 cells along the top, 7 down the right side, 8 leftwards along the
	 * bottom and 8 up the left side, which is 32 cells, the square's border. The result averages
	 * sorted elements 15 and 16 with integer division, so 10 and 13 give 11.
	 */
	private int medianOfNeighbors(int pointer)
	{
		int i = pointer - borderLeft - (width+(borderLeft*2))*borderTop;
		
		int index = 0;
		int[] neighbors = new int[32]; //the 32 pixels on the ring four pixels away from the given pixel.
		
		for(index = 1; index <= 9; index++)
		{
			neighbors[index-1] = paddedImage[i];
			i++;
		}
		i = nextRowIndex(i - 1);
			
		for(index = 1; index <= 7; index++)
		{
			neighbors[9 + index-1] = paddedImage[i];
			i = nextRowIndex(i);
		}
		
		for(index = 1 ; index <= 8; index++)
		{
			neighbors[16 + index-1] = paddedImage[i]; 
			i = i-1;
	
		}
		
		for(index = 1; index <= 8; index++)
		{
			neighbors[24 + index-1] = paddedImage[i];
			i = previousRowIndex(i);

		}
		
		insertionSort(neighbors);
		return (neighbors[15] + neighbors[16])/2;
	}
	
	/**
	 * Walks the image pixels in padded coordinates; after each row the iterator jumps to the next
	 * row's first image pixel, skipping the 8 border cells.
	 */
	private void computeDeviations()
	{
		int iterator = getTopLeftIndex();
		
		deviations = new double[height*width];
		
		int deviationIndex = 0;
	
		for(int row = 1; row <= height; row++)
		{
			for(int col = 1; col <= width; col++)
			{
				int medianVal = medianOfNeighbors(iterator);
				int deviation = paddedImage[iterator] - medianVal;
				deviations[deviationIndex] = deviation;

				iterator++;
				deviationIndex++;
			}
			
			iterator = getTopLeftIndex() + ((width+borderLeft*2)*row);
		}
	
	}

	/**
	 * padding must match borderLeft and borderTop, which the offsets below use. Edges are
	 * reflected without repeating the edge itself: the padding row just above the image copies
	 * image row 1. Rows are filled before columns, so the column pass also fills the corners.
	 */
	private int[] padFrame(int[] frameArray, int padding)
	{
		// For 384x288 this is 392*296 = 116032 cells.
		int[] padded = new int[(width+(padding*2))*(height+(padding*2))];
		
		for(int i = 0; i < padded.length; i++)
		{
			padded[i] = 0;
		}
		
		// Points at the first image pixel: 4 rows of width+8 plus 4, which is 1572 for width 384.
		int paddedIndex = ((width+borderLeft*2)*borderTop) + borderLeft;
		
		int col = 1;
		
		for(int i = 0; i < frameArray.length; i++)
		{
			padded[paddedIndex] = frameArray[i];
			paddedIndex++;

			// After the last pixel of a row, skips the right border of this row and the left
			// border of the next.
			if(col+1 > width)
			{
				paddedIndex += (padding*2);
				col = 1;
			}
			else
			{
				col++;
			}
		}
		
		int topLeft = getTopLeftIndex();

		//Mirrors the top rows into the top padding.
		for(int i = topLeft; i < width + topLeft; i++)
		{
			for(int k = 1; k <= padding; k++)
			{
				 int index = i + (((width+(padding*2))*k)); //pixel below for k = 1.
				 padded[i-(((width+(padding*2))*k))] = padded[index];
			}
		}
		
		int lastRow = getLastRowStart();
		
		//Mirrors the bottom rows into the bottom padding.
		for(int i = lastRow; i < width + lastRow; i++)
		{
			for(int k = 1; k <= padding; k++)
			{
				// Bottom padding row k receives image row height-1-k, so the last image row itself
				// is not repeated.
				int index = i - (((width+(padding*2))*k));
				padded[i+(((width+(padding*2))*k))] = padded[index];
			}
		}
		
		//Mirrors the left columns into the left padding.
		int sumIndex = borderLeft;
		
		for(int n = 1; n <= height + (padding*2); n++)
		{
			for(int k = 1; k <= padding; k++)
			{
				// sumIndex is the first image column of the current padded row; column 4-k
				// receives column 4+k. The loop covers all height+8 rows, which also fills the
				// corners.
				padded[sumIndex-k] = padded[sumIndex + k];
			}
			
			sumIndex += width + (padding*2);	
		}
		
		int lastCol = getRightEdgeIndex();
		//Mirrors the right columns into the right padding.
		for(int n = 1; n <= height + (padding*2); n++)
		{
			for(int k = 1; k <= padding; k++)
			{
				// lastCol starts at the last image column of padded row 0 (width+3) and advances
				// one row stride per pass.
				padded[lastCol+k] = padded[lastCol-k];
			}
			
			lastCol += width + (padding*2);
		}
		
		return padded;
	}
	
	/**
	 * Bounds are inclusive: with mean 0 and standard deviation 5 the limit is 20, so deviations of
	 * 20 or -20 are flagged and 19 is not.
	 */
	private int findAndRemoveOutliers() throws IOException
	{
		int sum = 0;
		
		for(int i = 0; i < deviations.length; i++)
		{
			sum += deviations[i];
		}
		
		double mean = (double)sum/(double)deviations.length;
		
		double standardDeviation = new Statistics(deviations).standardDeviation();

		ArrayList<Integer> outliers = new ArrayList<Integer>();
		double limit = standardDeviation * 4.0;
		
		for(int i = 0; i < width*height; i++)
		{
			if(!(deviations[i] < mean + limit) || !(deviations[i] > mean - limit))
			{
				outliers.add(i);
			}
		}

		return clearPixels(outliers);
	}
	
	private int previousRowIndex(int index)
	{
		return index - (width+(borderLeft*2));
	}
	
	private int nextRowIndex(int index)
	{
		return index + borderLeft*2 + width;
	}
	
	/**
	 * Index of image pixel (0,0) in the padded array; the other helpers step from it by the row
	 * stride width+8.
	 */
	private int getTopLeftIndex()
	{
		return ((width+borderLeft*2)*borderTop) + borderLeft;
	}
	
	private int getLastRowStart()
	{
		return getTopLeftIndex() + ((width+borderLeft*2)*(height-1));
	}
	
	private int getRightEdgeIndex()
	{
		return width+borderLeft-1;
	}
	
	/**
	 * Fills sumFrame in order from space-separated integers, stopping without error once it is
	 * full; a shorter file leaves the remaining sums unchanged, and a missing file is only
	 * printed.
	 */
	public void loadAverages()
	{
		String line;
		int index = 0;
		
		try 
		{
			BufferedReader bufReader = new BufferedReader(new FileReader(this.folderPath + "/temp_avg.txt"));
			line = bufReader.readLine();
			
			while(line != null)
			{
				String [] lineTokens = line.split(" ");

				
				for(String token : lineTokens)
				{
					if(index+1 > sumFrame.length)
					{
						bufReader.close();
						return;
					}
						
					sumFrame[index++] = Integer.parseInt(token);
				}
				
				
				
				line = bufReader.readLine();
			}
			
			bufReader.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Rewrites temp_sum.bin from the tokens of temp_avg.txt as big-endian ints or longs according
	 * to pixelSize; a token that fails to parse throws NumberFormatException, which the catches
	 * here do not handle.
	 */
	public void saveSums()
	{
		File fileText = new File(this.folderPath + "/temp_avg.txt");
		File fileBin = new File(this.folderPath + "/temp_sum.bin");
		
		if(!fileBin.exists())
		{
			try {
				fileBin.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try
		{
			FileOutputStream out = new FileOutputStream(fileBin);
			BufferedOutputStream bufOut = new BufferedOutputStream(out);
			DataOutputStream stream = new DataOutputStream(bufOut);
			BufferedReader bufReader = new BufferedReader(new FileReader(fileText));
			
			String line = bufReader.readLine();
			
			while(line != null)
			{
				String[] lineTokens = line.split(" ");
				
				for(String token : lineTokens)
				{
					if((1 == pixelSize))
					{
						stream.writeInt(Integer.parseInt(token));
					}
					else{
						stream.writeLong(Long.parseLong(token));
					}
				}
				
				line = bufReader.readLine();
				
			}
			
			stream.close();
			bufOut.close();
			out.close();
			bufReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each index p maps to byte offset p*4 (int entries) or p*8 (long entries); an entry that is
	 * already zero is left alone and not counted.
	 */
	public int clearPixels(ArrayList<Integer> pixels) throws IOException
	{
		File file = new File(this.folderPath + "/1.bin");
		RandomAccessFile stream = new RandomAccessFile(this.folderPath + "/1.bin", "rw");

		if(!file.exists())
		{
			file.createNewFile();
		}
		int pixelRemoved = 0;
		for(int p : pixels)
		{	
			if((1 == pixelSize))
			{
				stream.seek(p*4);
				int t = stream.readInt();
				if(t != 0)
				{
					pixelRemoved++;
					stream.seek(p*4);
					stream.writeInt(0);
				}
			}
			else
			{
				stream.seek(p*8);
				long t2 = stream.readLong();
				if(t2 != 0)
				{
					pixelRemoved++;
					stream.seek(p*8);
					stream.writeLong(0x00L);
				}
			}

		}
		
		stream.close();
		return pixelRemoved;
	}
	
	//Detect pixels with values of all "0", total of all pixels of 0 value.
	private int countZeroPixels(File fileSrc) throws Exception
	{
		if(!fileSrc.exists())
		{
			throw new Exception("File doesn't exists");
		}
		int counter = 0;
		RandomAccessFile stream = new RandomAccessFile(fileSrc, "r");
		stream.seek(0);
		
		try{
			// Reads whole entries until readInt or readLong hits end of file; the EOFException
			// ends the loop, and any trailing partial entry is not counted.
			while(true)
			{
				if((1 == pixelSize))
				{
					int tester = stream.readInt(); 
					if(tester == 0x00)
					{
						counter++;
					}
				}
				else
				{
					long tester = stream.readLong();
					if(tester == 0x00)
					{
						counter++;
					}//else, continue to next pixel.
				}
			}
		}
		catch(EOFException e)
		{
			
		}
		finally
		{
			stream.close();
		}
		
		return counter;
	}
	
	
	/**
	 * Writes 110592 entries, the default 384*288, starting at offset 0 regardless of the current
	 * width and height. ArrayList.contains is a linear search, so the cost grows with the number
	 * of entries times the size of the list.
	 */
	public void writeDetectedMap(ArrayList<Integer> detectedPixels) throws IOException
	{
		File file = new File(this.folderPath + "/1_detected.bin");
		RandomAccessFile stream = new RandomAccessFile(this.folderPath + "/1_detected.bin", "rw");
		
		if(!file.exists())
		{
			file.createNewFile();
		}
		
		for(int i = 0 ; i < 110592 ; i++) //110,592 number of pixels.
		{
			if((1 == pixelSize))
			{
				if(detectedPixels.contains(i))
				{
					stream.writeInt(0);
				}
				else
				{
					stream.writeInt(defaultValue);
				}
			}
			else
			{
				if(detectedPixels.contains(i))
				{
					stream.writeLong(0x00L); //containing false pixel.
				}
				else
				{
					stream.writeLong(defaultValue); //default map value.
				}				
			}
		}
		
		stream.close();
	}

	/**
	 * Sorts in place into ascending order by shifting larger elements right until the current
	 * value's slot is found.
	 */
	public static void insertionSort(int[] a)
	{ 
		for (int j=0; j<a.length; j++) 
		{      
			int value = a[j];      
			int i = j-1; 
			while (i>=0) 
			{         
				if (a[i] > value) 
				{            
					a[i+1] = a[i];            
					i--;        
				}
				else 
				{
			        break;
				}  
			}    
			
			a[i+1] = value;  
	    }
	
	}
	
	private void copyFile(File src, File dst) throws IOException
	{

	    FileInputStream inStream = new FileInputStream(src);
	    FileOutputStream outStream = new FileOutputStream(dst);
	    FileChannel inChannel = inStream.getChannel();
	    FileChannel outChannel = outStream.getChannel();
	    inChannel.transferTo(0, inChannel.size(), outChannel);
	    inStream.close();
	    outStream.close();
	}
	
	/**
	 * The factory path copies Factory.1.bin over 1.bin and keeps the factory file. The other path
	 * moves 1.bin.old into place, so a second restore without a new run throws.
	 */
	public void restoreBackup(boolean fromFactorySettings) throws Exception
	{
		File backup = new File(this.folderPath + "/1.bin.old");
		File destination = new File(this.folderPath + "/1.bin");
		
		if(fromFactorySettings)
		{
			File factoryFile = new File(this.folderPath + "/Factory.1.bin");
			
			if(!factoryFile.exists())
			{
				throw new Exception("The connected device has no BPR backup or BPR was never launched.");
			}
			else
			{
				copyFile(factoryFile, destination);
			}
		}
		else
		{
			if (!backup.exists())
			{
				throw new Exception("The connected device has no BPR backup or BPR was never launched.");
			}
			else
			{
				rollbackFile();
			}
		}
		
	}
	
	/**
	 * Removes only 1.bin.old; Factory.1.bin is kept.
	 */
	public void deleteBackup() throws Exception
	{
		File backup = new File(this.folderPath + "/1.bin.old");
	
		if (!backup.exists())
		{
			throw new Exception("The connected device has no BPR backup or BPR was never launched.");
		}
		else
		{
			backup.delete();
		}
	}
	
	/**
	 * Deletes the current 1.bin before the rename, so the backup takes its name.
	 */
	private void rollbackFile() throws Exception
	{
		File destination = new File(this.folderPath + "/1.bin");
		File backup = new File(this.folderPath + "/1.bin.old");

		if(!backup.exists())
		{
			throw new Exception("The connected device has no BPR backup or BPR was never launched.");
		}
		else
		{
			if(destination.exists())
			{
				destination.delete();
			}
			backup.renameTo(destination); //moves the backup, not a copy
		}
	}
}
