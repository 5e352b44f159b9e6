package es.evsabex.ism.core.general;

/**
 * Excepciones específicas lanzadas generadas por el Sistema de Firma y
 * Mensajería y que se refieren a un error existiendo en parametros y
 * certificados
 */
public class ISMParametersException extends ISMException {
  /** UID */
  private static final long serialVersionUID = 1L;

  /** Prefijo de todas las excepciones */
  public static final String PREFIX = "PARAMS.";

  /** Tipo de cuerpo: formato inv'lido */
  public static final String CMS_BADFORMAT = "PARAMS." + "CMS_BADFORMAT";

  /** Tipo de contenido inadecuado */
  public static final String CRYPT_BADCONTENTTYPE = "PARAMS."
      + "CRYPT_BADCONTENTTYPE";

  /** Certificado nulo */
  public static final String CRYPT_CERTNULL = "PARAMS." + "CRYPT_CERTNULL";

  /** Clave asociado a certificado no corresponde a algoritmo de clave privada */
  public static final String CRYPT_KEYBADALG = "PARAMS." + "CRYPT_KEYBADALG";

  /** Clave privada asociada a certificado es nula */
  public static final String CRYPT_KEYNULL = "PARAMS." + "CRYPT_KEYNULL";

  /** El certificado no est'n en la lista */
  public static final String CRYPT_NOTCERTLIST = "PARAMS." + "CRYPT_NOTCERTLIST";

  /** Clave p'blica no soportadoa con el algoritmo PKCS1 de RSA */
  public static final String CRYPT_PUBKEYNOTSUP = "PARAMS." + "CRYPT_PUBKEYNOTSUP";

  /** El documento enviado como par'metro est' vac'o */
  public static final String DOC_EMPTY = "PARAMS." + "DOC_EMPTY";

  /** El documento enviado como par'metro es nulo */
  public static final String DOC_NULL = "PARAMS." + "DOC_NULL";

  /** No se puede acceder al documento */
  public static final String DOC_UNACCESSIBLE = "PARAMS." + "DOC_UNACCESSIBLE";

  /** Firma inv'lida */
  public static final String INVALID_SIG = "PARAMS." + "INVALID_SIG";

  /** Error de entrada/salida */
  public static final String IOEXCEPTION = "PARAMS." + "IOEXCEPTION";

  /** El contrafirmante no permite m's contrafirmas */
  public static final String NO_MORE_SIGS_ALLOWED = "PARAMS."
      + "NO_MORE_SIGS_ALLOWED";

  /** Error de interpretación */
  public static final String PARSE_ERROR = "PARAMS." + "PARSE_ERROR";

  /** El documento PDF a verificar no tiene firmas */
  public static final String PDF_NOSIGS = "PARAMS." + "PDF_NOSIGS";

  /** PIN de tama'o inadecuado */
  public static final String PIN_BADLENGTH = "PARAMS." + "PIN_BADLENGTH";

  /** PIN nulo para desbloquear llave */
  public static final String PIN_NULL = "PARAMS." + "PIN_NULL";

  /** Tipo de cuerpo: tipo inadecuado */
  public static final String PKCS7_BADCONTENTTYPE = "PARAMS."
      + "PKCS7_BADCONTENTTYPE";

  /** Tipo de cuerpo: formato inv'lido */
  public static final String PKCS7_BADFORMAT = "PARAMS." + "PKCS7_BADFORMAT";

  /** Error parseando el certificado del firmante */
  public static final String PKCS7_CANTPARSECERT = "PARAMS."
      + "PKCS7_CANTPARSECERT";

  /** El certificado remitente no es gestionado para firmar */
  public static final String PKCS7_CERTNOTMATCH = "PARAMS." + "PKCS7_CERTNOTMATCH";

  /** Tipo de cuerpo: falta el certificado del firmante */
  public static final String PKCS7_NOCERTS = "PARAMS." + "PKCS7_NOCERTS";

  /** Falta Atributo Reservado para 'tipo de mensaje' */
  public static final String PKCS7_NOCONTENTTYPE = "PARAMS."
      + "PKCS7_NOCONTENTTYPE";

  /** No se pueden decodificar los datos */
  public static final String PKCS7_NODECODE = "PARAMS." + "PKCS7_NODECODE";

  /** Error obteniendo el "digest" */
  public static final String PKCS7_NODIGEST = "PARAMS." + "PKCS7_NODIGEST";

  /** Tipo de cuerpo: falta atributo "SignedInfo" */
  public static final String PKCS7_NOSIGINFO = "PARAMS." + "PKCS7_NOSIGINFO";

  /** La firma no contiene los datos firmados */
  public static final String PKCS7_NOT_ATTACHED = "PARAMS."
      + "PKCS7_NOT_ATTACHED";

  /** Atributo Firmado 'tipo de mensaje' se requiere "time" */
  public static final String PKCS7_NOTIME = "PARAMS." + "PKCS7_NOTIME";

  /** Cuerpo no identificado como firma */
  public static final String PKCS7_NOTSIGNEDDATA = "PARAMS."
      + "PKCS7_NOTSIGNEDDATA";

  /** Atributo autenticado repetido */
  public static final String PKCS7_REPEATEDAUTHATT = "PARAMS."
      + "PKCS7_REPEATEDAUTHATT";

  /** Algoritmo de firma no configurado */
  public static final String PKCS7_SIGALGNOTCONF = "PARAMS."
      + "PKCS7_SIGALGNOTCONF";

  /** El algoritmo de firma no est'soportado */
  public static final String PKCS7_SIGALGNOTSUP = "PARAMS."
      + "PKCS7_SIGALGNOTSUP";

  /** Faltan atributos autenticados */
  public static final String PKCS7_TOOFEWAUTHATT = "PARAMS."
      + "PKCS7_TOOFEWAUTHATT";

  /** Exceso de atributos autenticados */
  public static final String PKCS7_TOOMANYAUTHATT = "PARAMS."
      + "PKCS7_TOOMANYAUTHATT";

  /** Exceso de certificados del firmante */
  public static final String PKCS7_TOOMANYCERTS = "PARAMS."
      + "PKCS7_TOOMANYCERTS";

  /** Tipo de cuerpo: exceso de informaci'n de la firma */
  public static final String PKCS7_TOOMANYSIGINFO = "PARAMS."
      + "PKCS7_TOOMANYSIGINFO";

  /** Exceso de atributos sin autenticar */
  public static final String PKCS7_UNAUTHATTR = "PARAMS." + "PKCS7_UNAUTHATTR";

  /** Indica que el campo asociado a la clave tiene un vaor no permitido */
  public static final String PROPERTY_INCORRECT_VALUE = "PARAMS."
      + "PROPERTY_INCORRECT_VALUE";

  /** Wrong DN field */
  public static final String X509_WRONG_DN_FIELD = "PARAMS."
      + "X509_WRONG_DN_FIELD";

  /** Documentos "detached" (que se suminten por URL, no se pueden integrar */
  public static final String XML_DETACHED_ONLY_FOR_URL = "PARAMS."
      + "XML_DETACHED_ONLY_FOR_URL";

  /** La firma no es "detached" */
  public static final String XML_NOT_DETACHED = "PARAMS." + "XML_NOT_DETACHED";

  /** El documento o firma no est'codificado en base64 */
  public static final String XML_NOT_EMBEDDEDB64 = "PARAMS."
      + "XML_NOT_EMBEDDEDB64";

  /** Algoritmo de Firma Digital en XML no soportado */
  public static final String XMLDSIG_SIGALGNOTSUP = "PARAMS."
      + "XMLDSIG_SIGALGNOTSUP";

  /**
   * Constructor de ISMParametersException.
   * 
   * @param errorKey -
   *          Cadena que permite acceder al mensaje de error de la excepcion
   * @param aCause -
   *          La causa del error
   * @param aAdditionalInfo -
   *          Informaci'n adicional que explique el error
   */
  public ISMParametersException(String errorKey, Throwable aCause,
      String aAdditionalInfo) {
    // Always tagged as SubTypes.PARAMETERS. Each key constant in this class is PREFIX plus its own
    // name, for example DOC_NULL is "PARAMS.DOC_NULL". Callers that pass literal strings must
    // match those values exactly so getMessage finds the right text. aCause and aAdditionalInfo
    // may be null; getMessage then leaves out the cause line and the bracketed info line, and
    // getAdditionalInfo returns "".
    super(ISMException.SubTypes.PARAMETERS, errorKey, aCause, aAdditionalInfo);
  }

  /** Formato de Firma Digital en XML erronea. */
  public static final String XMLDSIG_BADSIGVALFORMAT = "PARAMS."
      + "XMLDSIG_BADSIGVALFORMAT";

  /** Formato de Firma Digital en XML erronea. */
  public static final String XMLDSIG_BADFORMAT = "PARAMS." + "XMLDSIG_BADFORMAT";

  /** Formato de Firma Digital en XML erronea. */
  public static final String XMLDSIG_BADKEYFORMAT = "PARAMS."
      + "XMLDSIG_BADKEYFORMAT";

  /** Falta referencia a documento */
  public static final String XMLDSIG_NOREFERENCE = "PARAMS."
      + "XMLDSIG_NOREFERENCE";
}
