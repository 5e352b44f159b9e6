/*
 * Prints prefixed messages to standard output only while one shared static flag, off by default,
 * is set; setDebug and setEnabled write that same flag, so the latest call wins.
 */
package be.brarivex.utils;

/*
 * Debug.java - Utility to print debug messages to the console.
 */

public class Debug
{
  private static boolean _debugOn= false;

  public static void setDebug(boolean value)
  {
    _debugOn = value;
  }

  public static void setEnabled(boolean value)
  {
    _debugOn = value;
  }
  
  public static boolean getEnabled()
  {
    return _debugOn;
  }

  public static void println(String msg)
  {
    // Messages sent while the flag is off are discarded.
    if (_debugOn) {
    	System.out.println("+++ DEBUG +++ "+msg);
    }
  }

}
