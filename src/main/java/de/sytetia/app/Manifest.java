/*
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package de.sytetia.app;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "de.sytetia.app.permission.C2D_MESSAGE";
  }
}
