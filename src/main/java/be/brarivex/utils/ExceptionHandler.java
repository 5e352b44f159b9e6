package be.brarivex.utils;

/*
 * ExceptionHandler - Utility for handling exceptions.
 */

public class ExceptionHandler
{

  /**
   * Returns one prefixed line per stack frame, so an exception with no frames gives an empty
   * string.
   */
  public static String exceptionToString(Exception e)
  {
    // write details about the exception to a String
    String message= new String();
    StackTraceElement[] steArray= e.getStackTrace();
    for (int i= 0; i < steArray.length; i++) {
      message += "ExceptionHandler: " + steArray[i].toString() + "\n";
    }
    return message;
  }
}
