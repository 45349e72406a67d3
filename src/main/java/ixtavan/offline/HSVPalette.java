package ixtavan.offline;

/*-------------------------------------------------------------------------*
*                             HSVPalette                                     *
*                                                                              *
*  Purpose: Convert temperature (Celsius*100) to an HSV color                   *
*                                                                              *
*  Method: Maps temperatures to arbitrary grades of nature scenes.  Interpolates*
*  H in angles, S% and V%.                                                    *
*                                                                              *
* This palette control makes rich use of hue, to help the differentiation of   *
* small temperature differences.                                               *
*--------------------------------------------------------------------------*/

public class HSVPalette {

  /** Arbitrary set of checkpoints that maps to earthy colors.
   * Checkpoints work well if evenly spaced and well varied between.
   */
  public final static float[][] EARTHY = { 
		  
            { 60.0f, 50.0f, 100.0f }, //brightish yellow
            { 0.0f, 100.0f, 100.0f }, //full intensity red
            { 0.0f, 100.0f, 50.0f },  //dark red
            { 120.0f, 100.0f, 50.0f }, //middle green
            { 180.0f, 100.0f, 0.0f },  //cyan for a milestone on the way to dark blue
            { 210.0f, 100.0f, 100.0f }, //brightish blue
            { 240.0f, 100.0f, 50.0f }, //darkish blue
            };

  private float[][] m_hsv_checkpoints;
  private int [] m_temp_boundaries;

  /**
   * Both arrays are kept by reference and paired by index. Boundaries must be strictly ascending,
   * with one checkpoint per boundary and at least two of each.
   */
  public HSVPalette( float[][] hsv_checkpoints, int[] temp_boundaries )
  {
	  m_hsv_checkpoints = hsv_checkpoints;
	  m_temp_boundaries = temp_boundaries;
  }

  /**
   * Hue takes the short way round the colour circle. When the two hues are 180 or more apart, the
   * smaller one is raised by 360 first. For example, lb 350 and ub 10 become 350 and 370, and
   * halfway gives 360 % 360 = 0. A proportion outside 0..1 extrapolates: S and V are clamped
   * below, but hue is only wrapped by %.
   */
  public static void polate( float proportion, float [] lb, float [] ub, float [] out )
  { if( Math.abs(ub[0]-lb[0]) < 180.0f )
        out[0] = ((lb[0] + (ub[0]-lb[0])*proportion) % 360.0f);
    else
    { float lb0 = lb[0];
      float ub0 = ub[0];
      if( lb0 < ub0 ) lb0 += 360.0f;
      else ub0 += 360.0f;
      out[0] = ((lb0 + (ub0-lb0)*proportion) % 360.0f );
    }

    out[1] = (lb[1] + (ub[1]-lb[1])*proportion);
    out[2] = (lb[2] + (ub[2]-lb[2])*proportion);
  
  //Clamp S and V to 0..100
  if(out[1] < 0.0f) 
          out[1] = 0.0f;
  if(out[2] < 0.0f)
          out[2] = 0.0f;
  if(out[1] > 100.0f)
          out[1] = 100.0f;
  if(out[2] > 100.0f)
          out[2] = 100.0f;	  
  }
  
  //This function will find the index of the first value that is greater than or equal
  //to the given value, or the array length if there is none
  public static int find_lteq( int [] sorted_array, int value)
  { int i=0;
    while( i<sorted_array.length && sorted_array[i] < value ) ++i;
    return i;
  }
  
  //This function is called to convert a temperature read into HSV color system
  public void temp2hsv(int temp, float[] out_hsv) {
	              // Clamping keeps lb_index+1 a valid index. Temperatures beyond the last
	              // boundaries give a proportion outside 0..1, which polate extrapolates.
	              // The last boundary at or below temp: the first above it, less one.
	              int lb_index = find_lteq( m_temp_boundaries, temp + 1 ) - 1;
	              if( lb_index < 0 ) lb_index = 0;
	              if( lb_index > m_temp_boundaries.length-2 ) lb_index = m_temp_boundaries.length-2;
	              int lb = m_temp_boundaries[lb_index];
	              int ub = m_temp_boundaries[lb_index+1];
	              // Equal neighbouring boundaries would divide by zero here.
	              float proportion = (float)( temp - lb) / (float)( ub - lb );
	              polate( proportion, m_hsv_checkpoints[lb_index], m_hsv_checkpoints[lb_index+1], out_hsv );
  }

}
