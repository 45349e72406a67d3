package stubs;

import java.nio.ByteBuffer;

/**
 * Stand-in for the RenderScript runtime (a renderer): runs the project's kernels, compiled from
 * src/main/rs by gcc with rs/rs_host.h into librskernels. Kernel 0 is thermappsdk_ipn, 1 is
 * thermappsdk_ipd; slots are the kernels' export order.
 */
public final class RsKernels {
	static {
		System.loadLibrary("rskernels");
	}

	private RsKernels() {
	}

	static native void bind(int kernel, int slot, ByteBuffer data, int dimX);

	static native void setVar(int kernel, int slot, byte[] value);

	static native void invoke(int kernel, int slot, byte[] args);

	static native void forEach(int kernel, ByteBuffer in, int count);
}
