/*
 * Holds the name of a custom C2D_MESSAGE permission as a string constant.
 */
package main.java.bedrock;

public final class Manifest
{

  public final static class permission
  {
    public static final java.lang.String C2D_MESSAGE = "com.jalvelin.permission.C2D_MESSAGE";
  }
}
