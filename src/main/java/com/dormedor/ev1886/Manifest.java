/*
 * Holds this package's push service permission name as a constant.
 */
package com.dormedor.ev1886;

public final class Manifest {


  public static final class permission {
    public static final String ev1886 =
      "getui.permission.GetuiService.com.dormedor.ev1886";
  }
}
