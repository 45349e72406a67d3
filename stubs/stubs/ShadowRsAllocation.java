package stubs;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Type;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the RenderScript runtime (a renderer): gives each Allocation real memory sized from
 * its Type, for the copies SyreLioAPI makes and for the kernels. Bitmap pixels are held as RGBA
 * bytes, as on a device.
 */
@Implements(Allocation.class)
public class ShadowRsAllocation {
	@RealObject
	private Allocation realAllocation;
	private ByteBuffer data;

	static ShadowRsAllocation of(Allocation allocation) {
		return (ShadowRsAllocation) Shadow.extract(allocation);
	}

	ByteBuffer data() {
		if (data == null) {
			Type type = realAllocation.getType();
			data = ByteBuffer.allocateDirect(type.getCount() * type.getElement().getBytesSize()).order(ByteOrder.nativeOrder());
		}
		return data;
	}

	int dimX() {
		return realAllocation.getType().getX();
	}

	int count() {
		return realAllocation.getType().getCount();
	}

	/**
	 * Android's Allocation rejects an array whose element type or length does not fit its Type;
	 * none of these copies checks either, and a shorter array fills only the front, leaving the
	 * rest as it was.
	 */
	@Implementation
	protected void copyFrom(int[] d) {
		data().clear();
		data.asIntBuffer().put(d);
	}

	@Implementation
	protected void copyFrom(short[] d) {
		data().clear();
		data.asShortBuffer().put(d);
	}

	@Implementation
	protected void copyFrom(byte[] d) {
		data().clear();
		data.put(d).clear();
	}

	@Implementation
	protected void copyFrom(float[] d) {
		data().clear();
		data.asFloatBuffer().put(d);
	}

	@Implementation
	protected void copyFrom(Bitmap b) {
		int[] argb = new int[b.getWidth() * b.getHeight()];
		b.getPixels(argb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		data().clear();
		for (int c : argb) {
			data.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
		}
		data.clear();
	}

	@Implementation
	protected void copyTo(int[] d) {
		data().clear();
		data.asIntBuffer().get(d);
	}

	@Implementation
	protected void copyTo(Bitmap b) {
		int[] argb = new int[b.getWidth() * b.getHeight()];
		data().clear();
		for (int i = 0; i < argb.length; i++) {
			argb[i] = (data.get() & 0xFF) << 16 | (data.get() & 0xFF) << 8 | (data.get() & 0xFF) | (data.get() & 0xFF) << 24;
		}
		data.clear();
		b.setPixels(argb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
	}
}
