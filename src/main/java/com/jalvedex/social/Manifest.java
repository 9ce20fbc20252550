/*
 * Exposes one permission name as a nested string constant, like Android's generated Manifest.
 */
package com.jalvedex.social;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.dnainteractive.warheads.permission.C2D_MESSAGE";
	}
}
