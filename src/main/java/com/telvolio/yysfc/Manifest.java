/*
 * Holds the JPush message permission name as a constant.
 */
package com.telvolio.yysfc;

public final class Manifest {

	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.telvolio.yysfc.permission.JPUSH_MESSAGE";
	}
}
