package es.evsabex.ism.core.general;

import es.evsabex.ism.i18n.GetText;

/**
 * Clase base del conjunto de excepciones específicas capturadas por el Sistema
 * de Firma y Mensajería
 */
public abstract class ISMException extends Exception {
  /** UID */
  private static final long serialVersionUID = 1L;

  /** RC if everything OK. */
  public static final String OK = "OK";

  /** Tipos de excepciones que se pueden almacenar */
  public final class SubTypes {
    /**
     * Codes are bytes. New codes must fit in -128..127 and stay distinct from CALLBACK (-127) and
     * UNKNOWN (-1).
     */
    public static final byte NOERROR = (byte) 0;
    public static final byte PARAMETERS = (byte) 1;
    public static final byte SYSTEM = (byte) 2;
    public static final byte USER = (byte) 3;
    public static final byte DSMNATIVE = (byte) 4;
    public static final byte DLL = (byte) 5;
    public static final byte CERTIFICATE = (byte) 6;
    public static final byte SERVICE = (byte) 7;
    public static final byte MSCRYPTO = (byte) 8;
    public static final byte AUTHENTICATION = (byte) 9;
    public static final byte BACKEND_CLIENT = (byte) 10;
    public static final byte CALLBACK = (byte) -127;
    public static final byte UNKNOWN = (byte) -1;
  }

  /** C'digo de clase de excepci'n */
  protected byte classCode;

  /** Cadena que permite acceder al mensaje de error de la excepcion */
  private final String errorKey;

  /** Información adicional sobre la excepción */
  protected String additionalInfo;

  /**
   * Constructor protegido de ISMException.
   * 
   * @param classCode -
   *          Clase de la excepción ISM
   * @param errorKey -
   *          Cadena que permite acceder al mensaje de error de la excepcion
   * @param aCause -
   *          La causa del error
   * @param aAdditionalInfo -
   *          Informaci0n adicional que explique el error
   */
  protected ISMException(byte classCode, String errorKey, Throwable aCause,
      String aAdditionalInfo) {
    // Only the cause is passed up. The message text is never stored; getMessage rebuilds it from
    // errorKey on each call.
    super(aCause);
    this.classCode = classCode;
    this.errorKey = errorKey;
    additionalInfo = aAdditionalInfo;
  }

  /**
   * Obtiene la clave de la excepción
   * 
   * @return La clave de la excepción
   */
  public String getErrorKey() {
    return errorKey;
  }

  /**
   * Obtiene el mensaje de error leído en el archivo de propiedades y añade su
   * origen, un extracto de los datos que produjeron el error y la causa
   * (excepción anidada)
   * 
   * @return Mensaje de error
   */
  @Override
  public String getMessage() {
    // The platform separator is used, so the text breaks lines as the local system expects.
    String RETURN = System.getProperty("line.separator");
    // Se coge el mensaje de error
    String aMessage = GetText.getString(errorKey);
    // Se añade la información adicional si la hay
    if (additionalInfo != null)
      aMessage += RETURN + "[" + additionalInfo + "]";
    // Se añade la causa si la hay
    if (getCause() != null) {
      aMessage += RETURN;
      aMessage += "(" + GetText.getString("ISMException.CAUSE") + ": "
          + getCause().toString() + ")";
    }

    // Example: key K, info "x" and cause c give "<text of K>", then "[x]", then "(<CAUSE text>:
    // c.toString())", each on its own line.
    return aMessage;
  }

  /**
   * Obtiene la información adicional sobre el error. La cadena vacia si no la
   * hay
   * 
   * @return Cadena con la información adicional
   */
  public String getAdditionalInfo() {
    // A null value is returned as "", so callers never receive null.
    return (additionalInfo == null) ? "" : additionalInfo;
  }

  /**
   * Pasa a texto la excepción
   * 
   * @return La excepción en formato texto
   */
  @Override
  public String toString() {
    // Format is "<class name> : <errorKey> : <getMessage()>", for example
    // "...ISMParametersException : PARAMS.DOC_NULL : <text>".
    String aFaultString = getClass().getName() + ISMConstants.EXCP_SPLITTER
        + errorKey + ISMConstants.EXCP_SPLITTER;
    aFaultString += getMessage();
    return aFaultString;
  }
}
