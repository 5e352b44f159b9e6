package es.evsabex.ism.core.general;

/**
 * Excepción que se lanza cuando se detecta que un texto no cumple el formato
 * "Base64".
 * 
 */
public class Base64FormatException extends Exception {

  /**
   * Kept at 1. Serialized instances carry this value and must match it to be read back.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Contstructor de la excepción "Base64FormatException".
   * 
   * @param msg -
   *          Mensaje de error.
   */
  public Base64FormatException(String msg) {
    // The message reaches Exception unchanged, and getMessage returns it as given.
    super(msg);
  }
}
