package org.braviria.nice;

public final class Manifest
{
  /**
   * Permission name constants; each value is the same as its own fully qualified name.
   */
  public final static class permission
  {
    /**
     * Permission defined by the application.
     *
     * @value org.braviria.nice.permission.C2D_MESSAGE
     */
    public final static java.lang.String C2D_MESSAGE = "org.braviria.nice.permission.C2D_MESSAGE";

  }

}
