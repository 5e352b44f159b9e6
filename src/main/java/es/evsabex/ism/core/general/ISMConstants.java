package es.evsabex.ism.core.general;

/**
 * Conjunto de constantes utilizadas por el Sistema de Firma y Mensajería.
 * 
 */
public interface ISMConstants {

  /** OID de PKCS1/RSA */
  public static final String OID_PKCS1_RSA = "1.2.840.113549.1.1.1";
  /** Nombre de PKCS1/RSA */
  public static final String NAME_PKCS1_RSA = "RSA";

  /** OID de tipo "Data" en CMS/PKCS#7 */
  public static final String OID_PKCS7_Data = "1.2.840.113549.1.7.1"; // PKCS7.Data
  /** OID de tipo "SignedData" en CMS/PKCS#7 */
  public static final String OID_PKCS7_SignedData = "1.2.840.113549.1.7.2"; // PKCS7.SIGNEDDATA
  /** OID de tipo "EnvelopedData" en CMS/PKCS#7 */
  public static final String OID_PKCS7_EnvelopedData = "1.2.840.113549.1.7.3"; // PKCS7.ENVELOPEDDATA
  /** OID de "Content-Type" (en CMS) */
  public static final String OID_PKCS9_ContentType = "1.2.840.113549.1.9.3"; // PKCS9.ContentType
  /** OID de "Message-Digest" (en CMS) */
  public static final String OID_PKCS9_MessageDigest = "1.2.840.113549.1.9.4"; // PKCS9.MessageDigest
  /** OID de "Signing-Time" (en CMS) */
  public static final String OID_PKCS9_SigningTime = "1.2.840.113549.1.9.5"; // PKCS9.SigningTime
  /** OID de tipo "TimeStampToken" (en CMS) */
  public static final String OID_CMS_TimeStampToken = "1.2.840.113549.1.9.16.2.14"; // PKCS9.TimeStampToken

  /** OID de SHA-1 */
  public static final String OID_SHA1 = "1.3.14.3.2.26"; // SHA
  /** Algoritmo de "digest" SHA-1 */
  public static final String NAME_SHA1 = "SHA1";
  /** Algoritmo de "digest" SHA-256 */
  public static final String NAME_SHA256 = "SHA256";

  /** OID de MD5 */
  public static final String OID_MD5 = "1.2.840.113549.2.5"; // MD5
  /** Algoritmo de "digest" MD5 */
  public static final String NAME_MD5 = "MD5";

  /** OID base de Rijndael NIST */
  public static final String OID_NIST_RIJNDAEL = "2.16.840.1.101.3.4.1"; // Base de los identificadores de AES (Rijndael)
  /** Nombre del algoritmo de Rijndael NIST */
  public static final String NAME_NIST_RIJNDAEL = "RIJNDAEL";

  /** OID de triple-DES de LANCRIPTO */
  public static final String OID_LANCRYPTO_DESEDE = "1.2.840.113549.3.7"; // DES-EDE3-CBC
  /** Nombre de triple-DES de LANCRIPTO */
  public static final String NAME_LANCRYPTO_DESEDE = "DESEDE";

  /** OID de Blowfish de LANCRIPTO */
  public static final String OID_PKCS1_BLOWFISH = "";
  /** Nombre de Blowfish de LANCRIPTO */
  public static final String NAME_PKCS1_BLOWFISH = "BLOWFISH";

  /** OID de Twofish de LANCRIPTO */
  public static final String OID_PKCS1_TWOFISH = "";
  /** Nombre de Twofish de LANCRIPTO */
  public static final String NAME_PKCS1_TWOFISH = "TWOFISH";

  /** Escuema de "Padding" ECB */
  public static final String ECB_MODE = "ECB";
  /** Escuema de "Padding" PKCS1 */
  public static final String PKCS1_PADDING = "PKCS1Padding";

  /** U+0000 Any purpose */
  public static final byte KEYUSAGE_ANY = -1;
  /** U+0001 Digital Signature -> 0 */
  public static final byte KEYUSAGE_DIGSIGNATURE = 0;
  /** U+0002 Non Repudiation -> 1 */
  public static final byte KEYUSAGE_NONREPUDATION = 1;
  /** U+0004 Key Encipherment -> 2 */
  public static final byte KEYUSAGE_KEYENCIPHERMENT = 2;
  /** U+0008 Data Encipherment -> 3 */
  public static final byte KEYUSAGE_DATAENCIPHERMENT = 3;
  /** U+0010 Key Agreement -> 4 */
  public static final byte KEYUSAGE_KEYAGREEMENT = 4;
  /** U+0020 Key Cert Sign -> 5 */
  public static final byte KEYUSAGE_KEYCERTSIGN = 5;
  /** U+0040 CRL Sign -> 6 */
  public static final byte KEYUSAGE_CRLSIGN = 6;
  /** U+0080 Enchipher Only -> 7 */
  public static final byte KEYUSAGE_ENCIPHERONLY = 7;
  /** U+0100 Decipher Only -> 8 */
  public static final byte KEYUSAGE_DECIPHERONLY = 8;

  /** Separador de campos en los mensajes de excepciones */
  public static final String EXCP_SPLITTER = " : ";

  // Operaciones validas (para la comprobación de KeyUsage)
  /** Sin definir */
  public static final byte CERT_OP_NOTDEFINED = 0;
  /** Firma */
  public static final byte CERT_OP_SIGNATURE = 1;
  /** Verificación de firma */
  public static final byte CERT_OP_VERIFICATION = 2;
  /** Cifrado */
  public static final byte CERT_OP_ENCRYPTION = 3;
  /** Descifrado */
  public static final byte CERT_OP_DECRYPTION = 4;
}
