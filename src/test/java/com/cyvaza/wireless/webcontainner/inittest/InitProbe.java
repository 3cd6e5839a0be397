package com.cyvaza.wireless.webcontainner.inittest;

import com.cyvaza.wireless.webcontainner.annotation.ContextDestroyed;
import com.cyvaza.wireless.webcontainner.annotation.ContextInitialized;

/** Probe: SystemInitListener runs up()/down(); gated() waits for an initrun.* key that is never set. */
public class InitProbe {
	public static int ups, downs, gated;

	@ContextInitialized(runDefineFromProperties = false)
	public static void up() {
		ups++;
		System.out.println("InitProbe up");
	}

	@ContextDestroyed(runDefineFromProperties = false)
	public static void down() {
		downs++;
		System.out.println("InitProbe down");
	}

	@ContextInitialized
	public static void gated() {
		gated++;
	}
}
