package es.evsabex.ism.core.general;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Realiza operaciones relativas al documento con el que se firma
 * 
 */
public class ISMDocument {

  /**
   * Comprueba la validez del documento a fimar
   * 
   * @param aISDocument -
   *          El documento
   * @throws ISMParametersException -
   *           Si ocurre algún error al leerlo
   */
  public static void checkFile(InputStream aISDocument)
      throws ISMParametersException {
    // Comprobaci'n del fichero abierto
    try {
      // available() is called only to trigger an IOException on an unusable stream or a
      // NullPointerException on a null one. Its result is ignored and no data is consumed.
      aISDocument.available();
    } catch (IOException e) {
      throw new ISMParametersException("PARAMS.DOC_UNACCESSIBLE", e,
          "checking InputStream");
    } catch (NullPointerException e) {
      throw new ISMParametersException("PARAMS.DOC_NULL", e, "checking InputStream");
    }
  }

  /**
   * Obtiene la extensión del documento a firmar
   * 
   * @param file -
   *          El nombre del fichero a firmar
   * @return La extensión o cadena vacía
   */
  public static String getExtension(String file) {
    String extension = "";
    // The last dot is used, so "a.tar.gz" gives "gz" and "name." gives "". A dot earlier in the
    // path also counts: "dir.x/file" gives "x/file". A null name throws NullPointerException.
    int i = file.lastIndexOf('.');
    if (i != -1) {
      extension = file.substring(i + 1, file.length());
    }
    return extension;
  }

  /**
   * Obtiene Hash from InputSTream. Realiza una serie de comprobaciones e inicia
   * el digest.
   * 
   * @param aDoc -
   *          El documento
   * @param aDigestAlgo -
   *          El Digest a calcular
   * @return El resumen del documento
   * @throws ISMSystemException -
   *           Si ocurre algún error al realizar el digest
   */
  public static byte[] digest(InputStream aDoc, String aDigestAlgo)
      throws ISMSystemException {
    byte[] abDigest = null;
    // 16 KiB read buffer. Its size affects only the number of reads, not the result.
    byte[] abInBuf = new byte[16384];
    MessageDigest aMessageDigest = null;

    // Comprobamos que el algoritmo está soportado
    try {
      // The name must be one the installed JCA providers recognise. Unknown names are reported as
      // SYSTEM.DIGEST_NOTSUPPORTED before any data is read.
      aMessageDigest = MessageDigest.getInstance(aDigestAlgo);
    } catch (NoSuchAlgorithmException e) {
      throw new ISMSystemException("SYSTEM.DIGEST_NOTSUPPORTED", e, aDigestAlgo);
    }

    // Preparamos la c'lculo del digest
    DigestInputStream aDigestInputStream = new DigestInputStream(aDoc,
        aMessageDigest);
    // The bytes read are discarded. The digest accumulates as DigestInputStream passes them
    // through, so the stream must be read to its end.
    try {
      // Calculamos el digest
      while (aDigestInputStream.read(abInBuf, 0, abInBuf.length) != -1) {
        // Seguimos leyendo
      }
      // Se coge el resultado
      aMessageDigest = aDigestInputStream.getMessageDigest();
      // Cerramos el documento
      aDoc.close();
    } catch (IOException e) {
      throw new ISMSystemException("SYSTEM.DIGEST_IOEXCEPTION", e, aDigestAlgo);
    }

    // digest() also resets the MessageDigest. The result length depends on the algorithm, for
    // example 20 bytes for SHA-1 and 16 for MD5.
    abDigest = aMessageDigest.digest();

    return abDigest;
  }

  /**
   * Obtiene el Hash de un array de bytes. Realiza una serie de comprobaciones e
   * inicia el digest.
   * 
   * @param abData -
   *          Los datos a los que se tiene que realizar el digest
   * @param aDigestAlgo -
   *          El digest a calcular
   * @return El resumen del documento
   * @throws ISMSystemException -
   *           Si el algoritmo de 'digest' no está soportado
   */
  public static byte[] digest(byte[] abData, String aDigestAlgo)
      throws ISMSystemException {
    MessageDigest md;

    // Comprobamos que el algoritmo está soportado
    try {
      // A new MessageDigest is obtained on each call, so concurrent callers share no state.
      md = MessageDigest.getInstance(aDigestAlgo);
    } catch (NoSuchAlgorithmException e) {
      throw new ISMSystemException("SYSTEM.DIGEST_NOTSUPPORTED", e, aDigestAlgo);
    }

    // Se calcula el "digest"
    return md.digest(abData);
  }

  /**
   * Pasa el contenido de un inputStream a un array de bytes
   * 
   * @param aStream -
   *          InputStream a pasar
   * @return Datos que vienen en InputStream
   * @throws IOException -
   *           Si ocurre algún error al leer el flujo
   */
  public static byte[] getByteArrayFromStream(InputStream aStream)
      throws IOException {
    // Reads to end of stream but does not close aStream. The caller keeps ownership of it.
    byte[] abBuffer = new byte[16384];
    int iLen = 0;
    ByteArrayOutputStream aBStream = new ByteArrayOutputStream();

    // Se lee el documento
    while ((iLen = aStream.read(abBuffer)) != -1) {
      aBStream.write(abBuffer, 0, iLen);
    }
    // Se vacía el flujo de salida
    aBStream.flush();
    // Ya se puede coger el documento
    return aBStream.toByteArray();
  }

  /**
   * Convierte un flujo XML en documento DOM usando DocumentBuilderFactory y
   * DocumentBuilder
   * 
   * @param data -
   *          El flujo de entrada
   * @return El documento convertido
   * @throws ISMParametersException -
   *           Si ocurre algún error con los datos
   * @throws ISMSystemException -
   *           Si ocurre algún error con el sistema
   */
  public static Document parseXmlStream(InputStream data)
      throws ISMParametersException, ISMSystemException {
    Document doc;
    // Creación de doc DOM usando DocumentBuilderFactory y DocumentBuilder
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness keeps element namespace URIs, which namespace-based lookups such as XML
    // signature processing rely on.
    dbf.setNamespaceAware(true);
    DocumentBuilder db;
    // The entity features are set inside the try. A parser that rejects them throws
    // ParserConfigurationException, which is reported as SYSTEM.UNSPECIFIC_ERROR instead of
    // parsing with entities enabled.
    try {
      // No se resuelven entidades externas
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      db = dbf.newDocumentBuilder();
      doc = db.parse(data);
    } catch (SAXException e) {
      // Malformed XML counts as a parameter error in the caller's data. I/O and parser setup
      // failures are system errors.
      throw new ISMParametersException("PARAMS.XMLDSIG_BADFORMAT", e,
          "parsing XML data or signature");
    } catch (IOException e) {
      throw new ISMSystemException("SYSTEM.IOEXCEPTION", e,
          "parsing XML data or signature");
    } catch (ParserConfigurationException e) {
      throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", e,
          "parsing XML data or signature");
    }
    return doc;
  }

  /**
   * Convierte un Document XML en un array de bytes.
   * 
   * @param doc -
   *          El documento XML
   * @return El documento codificado
   * @throws ISMSystemException -
   *           Si no se puede codificar el documento
   */
  public static byte[] getEncoded(Document doc) throws ISMSystemException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    TransformerFactory tf = TransformerFactory.newInstance();
    Transformer trans;
    DOMSource domSource;
    try {
      // With no stylesheet this is an identity transform. The output uses the transformer's
      // default settings, such as its XML declaration and encoding.
      trans = tf.newTransformer();
      domSource = new DOMSource(doc);
      trans.transform(domSource, new StreamResult(os));
    } catch (TransformerException e) {
      throw new ISMSystemException("SYSTEM.SIG_CANNOTENCODE", e,
          "encoding XML signature");
    }
    return os.toByteArray();
  }

  /**
   * writeFile
   * 
   * @param aFilename
   *          String
   * @param abData
   *          byte[]
   * @throws ISMSystemException
   */
  public static void writeToFile(String aFilename, byte[] abData)
      throws ISMSystemException {
    FileOutputStream aOutput = null;
    try {
      // Creates the file, or truncates it if it already exists.
      aOutput = new FileOutputStream(aFilename);
      aOutput.write(abData);
      aOutput.close();
    } catch (IOException ioe) {
      throw new ISMSystemException("SYSTEM.IOEXCEPTION", ioe, "writing file \""
          + aFilename + "\"");
    } finally {
      if (aOutput != null) {
        try {
          aOutput.close();
        } catch (IOException e) {
          // Se conserva el error original, si lo hubo
        }
      }
    }
  }

  /**
   * Obtiene los datos que hay en el flujo de entrada y los devuelve
   * 
   * @param is -
   *          El flujo de entrada
   * @return Los datos de la entrada
   * @throws IOException
   */
  public static byte[] readStream(InputStream is) throws IOException {
    // Registro para almacenar los datos
    ByteArrayOutputStream os = new ByteArrayOutputStream();

    // Se obtienen los datos del flujo
    byte[] abBuffer = new byte[8192];
    // The loop stops on any read that returns 0 or less, not only -1.
    for (int len = is.read(abBuffer); len > 0; len = is.read(abBuffer)) {
      // Se escribe en el flujo de salida
      os.write(abBuffer, 0, len);
    }
    // Closing a ByteArrayOutputStream has no effect, so toByteArray still works afterwards.
    os.close();
    // Unlike getByteArrayFromStream, this closes the input stream, so callers must not reuse it.
    is.close();

    // Se devuelven los datos
    return (os.toByteArray());
  }

  /**
   * Closes a stream, if there is one, ignoring any error.
   */
  public static void closeQuietly(Closeable aStream) {
    if (aStream == null)
      return;
    try {
      aStream.close();
    } catch (IOException e) {
      // Nothing more can be done with a stream that fails to close
    }
  }

}
