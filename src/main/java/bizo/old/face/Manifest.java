/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package bizo.old.face;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "bizo.old.face.permission.C2D_MESSAGE";
	}

}
