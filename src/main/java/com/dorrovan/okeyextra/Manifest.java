/*
 * Holds the app's custom permission name as a constant string.
 */
package com.dorrovan.okeyextra;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.dorrovan.okeyextra.permission.C2D_MESSAGE";
  }
}
