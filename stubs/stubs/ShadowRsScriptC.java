package stubs;

import android.content.res.Resources;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the RenderScript runtime (a renderer): a ScriptC loads the kernel that its raw
 * resource names, from the ones RsKernels holds.
 */
@Implements(ScriptC.class)
public class ShadowRsScriptC extends ShadowRsScript {
	private static final List<String> KERNELS = Arrays.asList("thermappsdk_ipn", "thermappsdk_ipd");

	@Implementation
	protected void __constructor__(RenderScript rs, Resources resources, int resourceID) {
		// Only the names in KERNELS load and rs is ignored, whereas Android's ScriptC loads any
		// script resource.
		kernel = KERNELS.indexOf(resources.getResourceEntryName(resourceID));
		if (kernel < 0) {
			throw new RSRuntimeException("Loading of ScriptC script failed.");
		}
	}
}
