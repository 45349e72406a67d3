package stubs;

import android.renderscript.Allocation;
import android.renderscript.FieldPacker;
import android.renderscript.Script;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the RenderScript runtime (a renderer): keeps a Script's bound allocations, vars and
 * invokes in the compiled kernel (RsKernels) and runs forEach through it.
 */
@Implements(Script.class)
public class ShadowRsScript {
	int kernel = -1;

	@Implementation
	protected void bindAllocation(Allocation va, int slot) {
		if (va == null) {
			RsKernels.bind(kernel, slot, null, 0);
		} else {
			ShadowRsAllocation a = ShadowRsAllocation.of(va);
			RsKernels.bind(kernel, slot, a.data(), a.dimX());
		}
	}

	@Implementation
	protected void setVar(int index, float v) {
		RsKernels.setVar(kernel, index, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putFloat(v).array());
	}

	@Implementation
	protected void setVar(int index, int v) {
		RsKernels.setVar(kernel, index, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(v).array());
	}

	@Implementation
	protected void setVar(int index, FieldPacker v) {
		RsKernels.setVar(kernel, index, v.getData());
	}

	@Implementation
	protected void invoke(int slot, FieldPacker v) {
		RsKernels.invoke(kernel, slot, v == null ? null : v.getData());
	}

	@Implementation
	protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v) {
		// Only ain reaches the kernel here; slot, aout and v are ignored, unlike Android's
		// Script.forEach, which passes all of them to the runtime.
		ShadowRsAllocation in = ShadowRsAllocation.of(ain);
		RsKernels.forEach(kernel, in.data(), in.count());
	}
}
