/*
 * Drives a thermal wildlife camera screen: it takes each temperature frame and each rendered
 * bitmap from the camera callbacks, and maps buttons and volume keys onto actions.
 * OnFrameGetSyreLioTemperatures can subtract a stored background frame and updates the min and max
 * labels. It scans for hot tiles, plays a sound and arms a photo or JPG save. OnFrameGetSyreLioBMP
 * rotates and displays the bitmap, writes any pending JPG and refreshes the status line. The two
 * callbacks share state through fields, such as m_save_jpg and m_post_hotimg, that one sets and
 * the other consumes on a later frame. addListenerOnButtons must run before frames arrive, because
 * both callbacks post to the views it looks up.
 */
package ixtavan.online;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.BatteryManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ixtavan.offline.BgFrame;
import ixtavan.offline.Hotspots;
import ixtavan.offline.ImageWrap;
import ixtavan.offline.TaPng;
import ixtavan.offline.TempProfile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import syrelio.sdk.sample.R;

/**
 * Most view changes made from frame callbacks go through View.post, so the is_ui flags passed
 * around choose between setting a view directly and posting the change.
 */
public class WildState {
	/*
	 * this is defined as a state machine class
	 * which keeps track of the wildlife camera's mode
	 * and its UI state
	 */
	private TextView tv_min = null;
	private TextView tv_max = null;
	private TextView tv_status = null;
	Matrix m_rotate_matrix; // null if no rotation. If non-null, will be the rotate_matrix
	String m_save_jpg; // having this as non-null means the next update is to save the bitmap in main memory to this file and set to null.
	private int m_rotation; // 0, 90, 180, 270
	private boolean m_celsius = true;
	private boolean m_diags = false;
	private Activity m_main_act;
    private SharedPreferences m_prefs;
	private String m_media_path;
	private SimpleDateFormat m_simple_date_format;
	/**
	 * Earliest time statusPostQueued may replace the status line with the clock or diagnostics;
	 * null lets the next call refresh at once.
	 */
	private GregorianCalendar m_next_update;
	private String m_status; // queued status. if non-null then this message takes priority.
	private BgFrame m_bgframe = null;
	private Dinger m_dinger = null;
	/**
	 * Set after a narrow-spread ding starts and cleared by onNarrowDingComplete; while set, the
	 * hotspot scan is skipped so the sound is not retriggered.
	 */
	private boolean m_ding_in_progress;
	private ImageView iv_inset = null;
	/**
	 * Set when a wide-spread hotspot fires, then consumed by the next bitmap frame, which shows
	 * that frame in the inset view.
	 */
	private boolean m_post_hotimg = false;
	private boolean m_hot_enabled; // true when hotspot detection activated
	private int m_hsframes; // number of hotspot frames contiguous so far
	private SimpleStats diag_bmp_stats = null;
	private SimpleStats diag_frame_stats = null;
	private boolean m_save_llpng;
	// begin mainimage state
	private ImageView m_bmpmain_iv = null;
	private Bitmap m_bmpmain_ptr = null;
	/**
	 * One reusable Runnable that reads m_bmpmain_iv and m_bmpmain_ptr when it runs, so if several
	 * frames arrive before it executes, only the latest bitmap is shown.
	 */
	private Runnable m_bmpmain_rnbl = new Runnable() {
		public void run() {
			m_bmpmain_iv.setImageBitmap(m_bmpmain_ptr);
		}
	};
	// end mainimage state
	
	// begin hot settings
	Hotspots m_hs = null;
	private boolean m_hot_tile_adjacent = true;
	private int m_hot_tile_gap = 10;
	private int m_hot_tile_ntiles = 2;
	private int m_hot_tile_pct = 10;
	private int m_hot_min_frames = 2;
	/**
	 * Temperatures are in hundredths of a degree Celsius, so 250 asks for at least 2.5 degrees
	 * between frame min and max.
	 */
	private int m_hot_min_temp_spread = 250;
	// end hot settings
	
	// begin BG state
	private int btn_take_bg_count = 0; // number of frames BG remaining to take, take them when non-zero
	private boolean btn_merge_bg = false; // when processing frames, use bgframe
	private static final int[] BG_MODES = { 0, 1 };
	// end BG state
	// begin Volume Key state
	private boolean m_voldown_long = false;
	private boolean m_volup_long = false;
	/**
	 * Deadline for a second press to count as a double press; when it passes, the next temperature
	 * frame performs the single-press action.
	 */
	GregorianCalendar m_voldown_timeout;
	GregorianCalendar m_volup_timeout;
	// end Volume Key state
	
	public WildState(Activity main_act, SharedPreferences prefs, String media_path) {
		m_main_act = main_act;
		m_prefs = prefs;
		m_media_path = media_path;
		m_simple_date_format = new SimpleDateFormat("hh:mm a");
		diag_bmp_stats = new SimpleStats();
		diag_frame_stats = new SimpleStats();
	}
	
	/**
	 * Input is hundredths of a degree Celsius; for 2500 the Celsius text is "25.0" and Fahrenheit
	 * is 2500*9/500+32 = 77, giving "25.0 C (77 F)" or "77 F (25.0 C)" depending on m_celsius.
	 */
	private String Temp2Str(final int c100) {
		final String c = String.format("%.1f", c100 / 100.0f);
		final int f = Math.round(c100 * (9.0f / 500.0f) + 32);
		return m_celsius ? c + " C (" + f + " F)" : f + " F (" + c + " C)";
	}
	
	private BgFrame getBgFrame() {
		if (m_bgframe == null) {
			m_bgframe = new BgFrame();
		}
		return m_bgframe;
	}
	
	/**
	 * Returns true only when the background frame holds exactly expected_length samples. A loaded
	 * frame of the wrong size triggers a reload from bg.t.png in the media path. Size mismatches
	 * and read errors are queued as status text instead of thrown.
	 */
	private boolean getOrLoadBgFrame(int expected_length) { 
		if (getBgFrame().isLoaded()) {
			if (getBgFrame().length() == expected_length) {
				return true;
			}
			statusQueue("BG len " + getBgFrame().length() + "!=" + expected_length);
		}
		try {
            ImageWrap img = TaPng.readPng(new File(m_media_path, "bg.t.png"));
            getBgFrame().load(img);
            if (getBgFrame().length() == expected_length) {
            	statusQueue("Loaded bg " + "bg.t.png");
            	return true;
            }
            statusQueue("bg.t.png len " + getBgFrame().length() + "!=" + expected_length);
		} catch (Exception e) {
			statusQueue(e.getMessage());
		}
		return false;
	}
	
	/**
	 * Reads the sticky ACTION_BATTERY_CHANGED broadcast by registering a null receiver, then
	 * scales level to a percentage, e.g. level 45 of scale 50 gives " (battery 90%)".
	 */
	private String getBatteryLevel() { // " (battery 99%)";
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    Intent batteryStatus = m_main_act.registerReceiver(null, ifilter);
	    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	    return " (battery " + (level * 100 / scale) + "%)";
	}
	
	private int getCurrentRotation() { // 0, 90, 180, 270
		 WindowManager wm = m_main_act.getWindowManager();
		 Display d = wm.getDefaultDisplay();

		 // Query what the orientation currently really is. 
		 // We can't use activityInfo.screenOrientation
		 // because it might be SCREEN_ORIENTATION_LANDSCAPE or SCREEN_ORIENTATION_PORTRAIT 
		 // which is inexact.
		 switch (d.getRotation()) 		 
		 {
		 case Surface.ROTATION_90: return 90;
		 case Surface.ROTATION_180: return 180;
		 case Surface.ROTATION_270: return 270;
		 // The default label sits above ROTATION_0 so any unrecognised value is treated as 0
		 // degrees.
		 default:
		 case Surface.ROTATION_0: return 0;
		 }
	}
	
	/**
	 * Posting to the view's queue lets these helpers be called from camera callback threads; the
	 * change runs later on the UI thread.
	 */
	public static void wrapPostBackgroundColor(final View v, final int c) {
		v.post(new Runnable() {
			public void run() {
				v.setBackgroundColor(c);
			}
		});
	}
	
	public static void wrapPost(final TextView tv, final String s) {
		tv.post(new Runnable() {
			public void run() {
				tv.setText(s);
			}
		});
	}
	
	/**
	 * Messages queued between refreshes are joined with "; ", e.g. "Saved tw5.jpg; Saved
	 * tw5.t.png", and shown together by statusPostQueued.
	 */
	public void statusQueue(String s) {
		if (m_status == null) {
			m_status = s;
		} else {
			m_status += "; " + s;
		}
	}
	
	public void statusPostMessage(final String s) {
		wrapPost(tv_status, s);
        // Holding the message for 5 seconds only delays the clock or diagnostics refresh; a newly
        // queued message still replaces it at the next statusPostQueued.
        m_next_update = new GregorianCalendar();
        m_next_update.add(Calendar.SECOND, 5);
	}
	
	public void statusPostQueued() {
		// During background capture the fixed "Taking N BG" text stays up and queued messages keep
		// accumulating until capture ends.
		if (btn_take_bg_count != 0) {
			// overrides status indicator during taking BG
			return;
		}
        if (m_status != null) {
            String s = m_status;
            m_status = null;
            statusPostMessage(s);
        } else {
            GregorianCalendar now = new GregorianCalendar();
            if (m_next_update != null && m_next_update.after(now)) {
            	// nothing yet
            	return;
            }
            // In diagnostics mode the timing stats shown cover the previous 5-second window; a
            // null m_next_update means that window was cut short, so stats are only reset, not
            // shown.
            if (m_diags) {
            	if (m_next_update != null) {
            		String s = diags_string();
            		wrapPost(tv_status, s);
            	}
            	diags_reset();
                m_next_update = now;
                m_next_update.add(Calendar.SECOND, 5);
            } else {
	            String s = m_simple_date_format.format(now.getTime()) + getBatteryLevel();
	            wrapPost(tv_status, s);
	            m_next_update = now;
	            // Adding a minute and zeroing seconds aligns the next clock refresh to the minute
	            // boundary, e.g. 10:15:42 becomes 10:16:00.
	            m_next_update.add(Calendar.MINUTE, 1);
	            m_next_update.set(Calendar.SECOND, 0);
            }
        }
	}
    
    private void statusFixedMessage(String msg, boolean is_ui) {
        if (is_ui) {
        		tv_status.setText(msg);
        } else {
        		wrapPost(tv_status, msg);            		
        }
        // Clearing the deadline lets the next statusPostQueued overwrite this message immediately,
        // except while background capture suppresses updates.
        m_next_update = null;
    }
    
    private void writeToPng(ImageWrap img, String filename) {
        try {
        		java.io.File file = new java.io.File(m_media_path, filename);
	        
	        // The temperature profile is computed from the image and passed to the PNG writer
	        // alongside the pixel data.
	        final TempProfile tp = img.getOrComputeTempProfile(null);
            TaPng.writePng(file, img, tp);
            // Registering the file with the media scanner makes it visible to gallery apps.
            new MyMediaScanner(m_main_act, file.getAbsolutePath());
            statusQueue("Saved " + filename);
        } catch (Exception e) {
	        statusQueue("Error " + e.getMessage());
        }
    }
    
    public void writeJpg(Bitmap bm, File outfile) {
        OutputStream os;
		try {
			os = new BufferedOutputStream(new FileOutputStream(outfile));
			// JPEG at quality 90; on success the file is scanned into the media store.
			if (bm.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
	            new MyMediaScanner(m_main_act, outfile.getAbsolutePath());
	            statusQueue("Saved " + outfile.getName());
			} else {
				statusQueue("Compression error");
			}
			// flush buffered data to the file
			os.close();
		} catch (IOException e) {
			statusQueue(e.getMessage());
		}
    }
	
	/**
	 * The Dinger is created lazily and kept for later calls; a non-null return from ding is an
	 * error message that is routed to the status line.
	 */
	private void ding(boolean narrow) {
		if (m_dinger == null) {
			m_dinger = new Dinger(m_main_act, this);
		}
		try {
		    String err = m_dinger.ding(narrow);
		    if (err != null) {
		        statusQueue(err);
		    }
		} catch (Exception e) {
		    statusQueue("Ding Exception " + e.getMessage());
		}
	}
	
	public void onNarrowDingComplete() {
		// narrow-spread hotspot sound has finished playing
		m_ding_in_progress = false;
		updateHSbutton(false);
	}
	
	/**
	 * Completing the dinger and dropping the reference means the next ding builds a fresh Dinger.
	 */
	public void onStop() {
		if (m_dinger != null) {
			m_dinger.onCompletion(null);
			m_dinger = null;
		}
	}
	
	void diags_reset() {
		diag_bmp_stats.reset();
		diag_frame_stats.reset();
	}
	
	String diags_string() {
		return "bmp:" + diag_bmp_stats.toString() + "; fr:" + diag_frame_stats.toString();
	}
	
	/**
	 * The JPG save comes first and uses m_orienter to rotate the raw frame by m_rotation,
	 * separately from the on-screen rotation below. Returns true in every case.
	 */
	public boolean OnFrameGetSyreLioBMP(ImageView iv, Bitmap bmp) {
		long start_time = System.currentTimeMillis(); // for diagnostics
        if (m_save_jpg != null) {
            // save this frame to the pending JPG file
            File file = new File(m_media_path, m_save_jpg);
            m_save_jpg = null;
            writeJpg(m_orienter.rotate(bmp, m_rotation), file);
        }
        final Bitmap bitmap;
        if (m_rotate_matrix == null) {
        		bitmap = bmp;
        } else {
             // The matrix rotation produces a new bitmap; with rotation 0 the incoming bitmap is
             // displayed as is.
             bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m_rotate_matrix, true);
        }
		if (m_post_hotimg && iv_inset != null) {
			m_post_hotimg = false;
			final Bitmap fbmp = bitmap;
			iv_inset.post(new Runnable() {
				public void run() {
					iv_inset.setImageBitmap(fbmp);
					iv_inset.setVisibility(View.VISIBLE);
				}
			});
		}
		m_bmpmain_iv = iv;
		m_bmpmain_ptr = bitmap;
		iv.post(m_bmpmain_rnbl);
        if (m_diags) {
        		diag_bmp_stats.addpt(System.currentTimeMillis() - start_time);
        }
        // Each bitmap frame also drives the status line, so status text only changes while frames
        // are arriving.
        statusPostQueued();
        return true;
	}
	
	private static ImageWrap opt_ImageWrap(ImageWrap wrap, int[] frame, int w, int h) {
		return wrap == null ? new ImageWrap(frame, w, h) : wrap;
	}
	
	private static int opt_min(TempProfile tp, int min) {
		// 30000 (and -30000 in opt_max) is the untouched starting value from the frame callback,
		// meaning no background merge set a real minimum; the frame's own profile supplies it
		// then, or 0 without one.
		return min == 30000 ? (tp != null ? tp.getMin() : 0) : min;		
	}
	
	private static int opt_max(TempProfile tp, int max) {
		return max == -30000 ? (tp != null ? tp.getMax() : 0) : max;		
	}
	
	/**
	 * Steps run in a fixed order: expired volume-key presses, background capture, background
	 * subtraction, min/max labels, photo request, then hotspot detection. The subtraction rewrites
	 * frame in place, so every later step sees background-relative values.
	 */
	public void OnFrameGetSyreLioTemperatures(int[] frame, int w, int h) {
		long start_time = System.currentTimeMillis(); // for diagnostics
        ImageWrap img = null;
        if (m_volup_timeout != null || m_voldown_timeout != null) {
        		GregorianCalendar now = new GregorianCalendar();
        		if (m_volup_timeout != null && now.after(m_volup_timeout)) {
        			// Volume UP single press timed out
        			if (iv_inset.getVisibility() == View.VISIBLE) {
        				// close hotspot preview
        				iv_inset.post(new Runnable() {
					public void run() {
        					iv_inset.setVisibility(View.GONE);
					}
        				});
        			} else {
        				// toggle background merge
                    onPressToggleBg(false);
        			}
                m_volup_timeout = null;
        		}
        		if (m_voldown_timeout != null && now.after(m_voldown_timeout)) {
        			// Volume Down single press timed out
				onPressHS(false);
                m_voldown_timeout = null;
        		}
        }
        if (btn_take_bg_count != 0) {
            BgFrame bg = getBgFrame();
            if (btn_take_bg_count < 0) {
                btn_take_bg_count = -btn_take_bg_count;
                img = opt_ImageWrap(img, frame, w, h);
                // The first capture frame replaces the background via load, which reports a count
                // of large differences; later frames go through add, which reports discarded
                // samples.
                int num_overflow = bg.load(img);
                if (num_overflow > 0) {
                    statusQueue("" + num_overflow + " big diffs");
                }
            } else {
                img = opt_ImageWrap(img, frame, w, h);
                int num_discarded = bg.add(img);
                if (num_discarded > 0) {
                    statusQueue(" -" + num_discarded);
                }
            }
            // With a start of -7 this reaches zero on the seventh frame: one load and six adds.
            if (--btn_take_bg_count == 0) {
                // no longer taking; there's enough data to merge bg frames
                btn_merge_bg = true;
                updateBgButtonColor(false);
                // save bg
                img = opt_ImageWrap(img, frame, w, h);
                // img wraps the current frame, which is written as bg.t.png in the media path, the
                // file getOrLoadBgFrame reads back.
                writeToPng(img, "bg.t.png");
            }
        }
        int min_bg = 30000;
        int max_bg = -30000;
		// Detection is skipped while a narrow ding plays or while background frames are being
		// captured.
		final boolean do_hotspot = m_hot_enabled && !m_ding_in_progress && btn_take_bg_count == 0;
		boolean hs_computed = false;
		if (do_hotspot) {
			if (m_hs == null) {
				m_hs = new Hotspots(w, h);
			} else {
				m_hs.reset(w, h);
			}
		}
        boolean merged_bg = false;
        if (btn_merge_bg && btn_take_bg_count == 0 && getOrLoadBgFrame(frame.length)) {
        		int x = 0, y = 0, index = 0;
        		// Walks the background samples in row-major order, deriving x and y from the index
        		// with width w, e.g. w=4 gives index 5 at x=1, y=1. Any existing m_hs is fed these
        		// values during the same pass.
        		for (short delta : m_bgframe.get_data()) {
        			int t = frame[index] - delta;
        			if (min_bg > t) {
        				min_bg = t;
        			}
        			if (max_bg < t) {
        				max_bg = t;
        			}
        			frame[index] = t;
	        		if (m_hs != null) {
	        			m_hs.visit(x, y, t);
	        		}
	        		index++;
        			if (++x == w) {
        				y++;
        				x = 0;
        			}
        		}
        		hs_computed = true;
        		merged_bg = true;
        }
				
        // Unless a background merge ran, min and max come from the frame's own profile.
        TempProfile tp = null;
        if (!merged_bg) {
            img = opt_ImageWrap(img, frame, w, h);
            tp = img.getOrComputeTempProfile(null);
        }
        final int min = opt_min(tp, min_bg);
        final int max = opt_max(tp, max_bg);        
        // Both zero means no usable range, so the labels keep their previous text.
        if (min != 0 || max != 0) {
            wrapPost(tv_min, Temp2Str(min));
            wrapPost(tv_max, Temp2Str(max));
        }
        if (btn_take_pic_pressed) {
            btn_take_pic_pressed = false;
            int counter = m_prefs.getInt("fnameCounter", 0);
            // The counter is persisted before use, so a stored 4 becomes 5 and the photo is named
            // tw5.jpg, or tw5b.jpg when the background was subtracted.
            m_prefs.edit().putInt("fnameCounter", ++counter).apply();
            String fileprefix = "tw" + counter + (merged_bg ? "b" : "");            
            // The JPG itself is written by the next bitmap frame, which consumes m_save_jpg.
            m_save_jpg = fileprefix + ".jpg";
            if (m_save_llpng) {
                String filename = fileprefix + ".t.png";
                img = opt_ImageWrap(img, frame, w, h);
                writeToPng(img, filename);
            }
        }
        
		if (do_hotspot) {
			String hss = "";
			boolean spread_too_narrow;
			// A spread setting of 0 turns the check off, and so do a min and max of 0.
			if (m_hot_min_temp_spread != 0 && (max != 0 || min != 0)) {
				// Example: min 1800 and max 2000 give a spread of 200, below the default 250, so
				// the hit counts as narrow.
				int spread = max - min;
				spread_too_narrow = spread < m_hot_min_temp_spread;
			} else {
				spread_too_narrow = false;
			}
			// Without a background merge the hotspot grid has not been fed yet, so the raw frame
			// is visited here with the same row-major walk.
			if (!hs_computed) {
	    			int x = 0, y = 0;
				for (int t : frame) {
	    				m_hs.visit(x, y, t);
	    				if (++x == w) {
	    					y++;
	    					x = 0;
	    				}
	    			}
			}
			hss = m_hs.findHotTiles(m_hot_tile_pct, m_hot_tile_ntiles, m_hot_tile_adjacent, m_hot_tile_gap);
			// An empty result means no hot tiles this frame and resets the run; detection fires
			// only after m_hot_min_frames consecutive frames with hot tiles, e.g. the second with
			// the default 2.
			if (hss.equals("")) {
				m_hsframes = 0;
			} else {
				if (++m_hsframes >= m_hot_min_frames) {
					// enough hotspot frames in a row
					ding(spread_too_narrow);
					// A narrow hit keeps detection armed but pauses it until the sound completes.
					// A wide hit disables detection and asks the next bitmap frame to show itself
					// in the inset.
					if (spread_too_narrow) {
						hss = "(narrow)" + hss;
						m_ding_in_progress = true; // avoid multiples
					} else {
						m_post_hotimg = true;
						m_hot_enabled = false;
					}
					statusPostMessage(hss);
                    updateHSbutton(false);
				}
			}
		}
        if (m_diags) {
        		diag_frame_stats.addpt(System.currentTimeMillis() - start_time);
        }
	}
	
	public void onResume_PaletteMode() {
        tv_min.setVisibility(View.VISIBLE);
        tv_max.setVisibility(View.VISIBLE);
        tv_status.setVisibility(View.VISIBLE);		
	}

	/**
	 * Restores the same values the field initialisers use, but writes nothing to preferences, so
	 * the next onResumeCheckPrefs loads the stored settings again.
	 */
	private void setDefaultHotParams() {
		m_hot_tile_adjacent = true;
		m_hot_tile_gap = 10;
		m_hot_tile_ntiles = 2;
		m_hot_tile_pct = 10;
		m_hot_min_frames = 2;
		m_hot_min_temp_spread = 250;
		statusPostMessage("Hot Params Reset (non-persistent)");
	}
	
    public void onResumeCheckPrefs(SharedPreferences prefs) {
        // diagnostics
        m_diags = prefs.getBoolean("wild_state_diagnostics", false);
        
        // Units
        String temp_units = prefs.getString("listUnits", "C");
        m_celsius = temp_units.equals("C");
                
        // refresh hotspot button, reset hotspot frame count
        updateHSbutton(false);
        m_hsframes = 0;
        
        // save in low-loss png format
        m_save_llpng = prefs.getBoolean("checkSaveLLPNG", true); // Save .t.png
        
        // get hsparams from prefs
        m_hot_tile_adjacent = prefs.getBoolean("checkHotTilesAdjacent", true);
        // String preferences are parsed with Integer.parseInt, which throws NumberFormatException
        // if a stored value is not a plain integer.
        m_hot_tile_gap = Integer.parseInt(prefs.getString("hotTileGapPct", "10"));
        String hot_tile_params = prefs.getString("hot_tile_params", null);
        if (hot_tile_params != null) {
            // Splits on a literal dot at most once, e.g. "15.3" sets pct 15 and ntiles 3; a value
            // without a dot sets only pct.
            String[] spl = hot_tile_params.split("[.]", 2);
            if (spl.length >= 1) {
                m_hot_tile_pct = Integer.parseInt(spl[0]);
            }
            if (spl.length >= 2) {
                m_hot_tile_ntiles = Integer.parseInt(spl[1]);
            }
        }
        m_hot_min_frames = Integer.parseInt(prefs.getString("hot_min_frames", "2"));
        m_hot_min_temp_spread = Integer.parseInt(prefs.getString("hot_min_temp_spread", "250"));
        // Rotation defaults to 90 degrees when the preference is absent.
        setRotation(Integer.parseInt(prefs.getString("rotation", "90")));
        m_orienter.enable();
    }

	public void onPause() {
		m_orienter.disable();
	}
	
	/**
	 * The matrix is rebuilt only when the angle changes; 0 clears it so bitmap frames are
	 * displayed without copying.
	 */
	private void setRotation(int rotation) {
		if (m_rotation != rotation) {
			m_rotation = rotation;
			if (m_rotation == 0) {
				m_rotate_matrix = null;
			} else {
				m_rotate_matrix = new Matrix();
				m_rotate_matrix.postRotate(m_rotation);
			}
		}
	}
	
	/**
	 * Returns the mode after the given one, wrapping round: 0 gives 1, 1 gives 0, and any value
	 * not in BG_MODES gives the first mode.
	 */
	private int cycleBgMode(int mode) {
	    	for (int i = 0; i < BG_MODES.length - 1; i++) {
	    		if (mode == BG_MODES[i]) {
	    			return BG_MODES[i + 1];
	    		}
	    	}
	    	return BG_MODES[0];	    	
	}
	
	/**
	 * Called while the count is still negative, so -7 reads "Taking 7 BG".
	 */
	private String getTakeBgMessage() {
		return "Taking " + (-btn_take_bg_count) + " BG";
	}
	
	/**
	 * Ignored while a capture is already running. Merging is switched off so the captured frames
	 * are raw, and the negative count marks that the first frame must replace the old background.
	 */
	private void onPressTakeBg() {
		if (btn_take_bg_count == 0) {
			btn_merge_bg = false;
			btn_take_bg_count = -7;
			statusFixedMessage(getTakeBgMessage(), true);
			updateBgButtonColor(false);
	    }
	}
	
	private void onPressHS(boolean is_ui) {
		// Toggling also clears the consecutive-hit count so a new run starts from zero; enabling
		// hides any earlier hotspot preview.
		m_hot_enabled = !m_hot_enabled;
		m_hsframes = 0;
		updateHSbutton(is_ui);
		if (m_hot_enabled) {
        	if (is_ui) {
        		iv_inset.setVisibility(View.GONE);
        	} else {
				iv_inset.post(new Runnable() {
					public void run() {
        					iv_inset.setVisibility(View.GONE);
					}
				});
        	}
		}
        // Shows the active tile settings, e.g. "Tile(n=2/adj pct=10 gap=10%)"; the gap part is
        // left out when the gap is 0.
        statusPostMessage("Tile(n=" + m_hot_tile_ntiles + (m_hot_tile_adjacent ? "/adj" : "") + " pct=" + m_hot_tile_pct + (m_hot_tile_gap == 0 ? "" : " gap=" + m_hot_tile_gap + "%") + ")");	    	
	}
	
    private void updateHSbutton(boolean is_ui) {
        // Nothing happens until addListenerOnButtons has looked up the button. The button gets one
        // colour for armed, another for armed with a ding playing, and a third for off.
        if (m_btn_hot != null) {
        		int color;
        		if (m_hot_enabled) {
				if (m_ding_in_progress) {
					color = 0xFF88FF88;
				} else {
					color = 0xFFFF8888;
				}
        		} else {
        			color = 0xFFCCCCCC;
        		}
	        if (is_ui) {
	        		m_btn_hot.setBackgroundColor(color);
	        } else {
	        		wrapPostBackgroundColor(m_btn_hot, color);
	    		}
        }
    }
    
    private void onPressToggleBg(boolean is_ui) {
		// Toggling is ignored during background capture, which manages btn_merge_bg itself.
		if (btn_take_bg_count == 0) {
	        btn_merge_bg = !btn_merge_bg;
			updateBgButtonColor(is_ui);
		}
    }
    
    private void updateBgButtonColor(boolean is_ui) {
    		int color = btn_merge_bg ? 0xFF8888FF : 0xFFCCCCCC;
	    if (is_ui) {
	    		m_btn_bg.setBackgroundColor(color);
	    } else {
	    		wrapPostBackgroundColor(m_btn_bg, color);
	    }
    }

    /**
     * Only sets a flag; the next temperature frame assigns the file name, and the bitmap frame
     * after it writes the JPG.
     */
    private boolean btn_take_pic_pressed = false;
    private void onPressTakePic() {
        btn_take_pic_pressed = true;
    }

    Button m_btn_hot = null;
    Button m_btn_bg = null;
    MyOrientationEventListener m_orienter;
    
    public void addListenerOnButtons() {
    		
    		tv_min = (TextView) m_main_act.findViewById(R.id.TextView_min);
	    tv_max = (TextView) m_main_act.findViewById(R.id.TextView_max);
	    tv_status = (TextView) m_main_act.findViewById(R.id.TextView_status);
	    
	    iv_inset = (ImageView) m_main_act.findViewById(R.id.imageView_inset1);
	    iv_inset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}

	    });
	    
	    // --------------------------------------------------------------------------------
        m_btn_hot = (Button) m_main_act.findViewById(R.id.btn_hot);
        m_btn_hot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            		// UI thread already
            		onPressHS(true);
            }

        });
        m_btn_hot.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setDefaultHotParams();
				return true;
			}
        });
        // --------------------------------------------------------------------------------
        final Button btn_pic = (Button) m_main_act.findViewById(R.id.btn_pic);
	    btn_pic.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            onPressTakePic();
	        }
	    });
	    // The orientation listener is created once and reused on later calls; onResumeCheckPrefs
	    // and onPause enable and disable it, so they need this to have run.
	    if (m_orienter == null) {
	        m_orienter = new MyOrientationEventListener(m_main_act, btn_pic);
	    }           

        m_btn_bg = (Button) m_main_act.findViewById(R.id.btn_bg);
        m_btn_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressToggleBg(true);
            }

        });
        // Long press starts background capture; short press toggles merging with the stored
        // background.
        m_btn_bg.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
		        onPressTakeBg();
				return true;
			}
        });
    }

	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	        // track volume keys so long presses are reported
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
		        // Tracking the key down event is what lets the system deliver onKeyLongPress for
		        // these keys; returning true consumes the press so the volume does not change.
		        event.startTracking();
	            return true;
	    }
	    return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        		// A release after a long press takes a photo and skips double-press handling.
	        		if (m_volup_long) {
	        			onPressTakePic();
	        			m_volup_long = false;
	        		} else {
	        			final GregorianCalendar now = new GregorianCalendar();
			    		// A second release within 600 ms of the first starts background capture;
			    		// otherwise the deadline is armed and the single-press action waits for
			    		// the temperature callback.
			    		if (m_volup_timeout != null && m_volup_timeout.after(now)) {
			    			// Second press of this key
			    			onPressTakeBg();
			            m_volup_timeout = null;
			    		} else {
			    			// First press of this key
			    			now.add(GregorianCalendar.MILLISECOND, 600);
			    			m_volup_timeout = now;
			    		}
	        		}
	        		return true;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        		if (m_voldown_long) {
	        			onPressTakePic();
	        			m_voldown_long = false;
	        		} else {
	        			final GregorianCalendar now = new GregorianCalendar();
			    		if (m_voldown_timeout != null && m_voldown_timeout.after(now)) {
			    			// Second press of this key
			    			onPressTakeBg();
			            m_voldown_timeout = null;
			    		} else {
			    			// First press of this key
			    			now.add(GregorianCalendar.MILLISECOND, 600);
			    			m_voldown_timeout = now;
			    		}
	        		}
        			return true;
	    }
	    return false;
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// Runs on the UI thread, so the status text is set directly; the photo itself is taken
			// on release in onKeyUp.
			tv_status.setText("Release to Take Photo");
			m_volup_long = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			tv_status.setText("Release to Take Photo");
			m_voldown_long = true;
		} else {
	        return false;
		}
		return true;
	}
}
