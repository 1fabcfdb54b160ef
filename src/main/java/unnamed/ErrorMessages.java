/*
 * Maps numeric result codes to messages shown to the user, from a table filled once when the class
 * loads; getMessage returns the generic "System Error. Please retry" text for any code the table
 * lacks.
 */
package unnamed;

public final class ErrorMessages
{

  // FIELDS
  public static IntObjectMap messages;

  //////////////////////////////////////////////////////////////////////////////
  // STATIC INITIALIZATION
  ////////////////////////////////////////////////////////////////////////////// 
  static
  {
    ErrorMessages.messages = new IntObjectMap();
    // Many codes share the same generic text, and HTTP-style codes such as 200 and 403 sit in the
    // same map beside small codes.
    ErrorMessages.messages.put(1, "Data Connection problems. Please retry");
    ErrorMessages.messages.put(200, "System Error. Please retry");
    ErrorMessages.messages.put(4, "System out of memory. Please retry");
    ErrorMessages.messages.put(5, "System Error. Please retry");
    ErrorMessages.messages.put(6, "Application no longer supported. Please upgrade to the latest version of the application");
    ErrorMessages.messages.put(32, "System Error. Please retry");
    ErrorMessages.messages.put(31, "System Error. Please retry");
    ErrorMessages.messages.put(3, "System Error. Please retry");
    ErrorMessages.messages.put(33, "System Error. Please retry");
    ErrorMessages.messages.put(35, "System Error. Please retry");
    ErrorMessages.messages.put(34, "Application not authorized to access system. Please contact support");
    ErrorMessages.messages.put(403, "Access to Application Denied. Please contact support");
  }

  //////////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS  
  ////////////////////////////////////////////////////////////////////////////// 
  public static String getMessage(final int code)
  {
    // The cast expects every stored value to be a String; the map is public and static, so entries
    // added elsewhere change the result for every caller.
    final String msg = (String) ErrorMessages.messages.get(code);
    if (msg != null)
    {
      return msg;
    }
    return "System Error. Please retry";
  }

}
