package es.evsabex.ism.core.general;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Clase base para las aplicaciones que requieran comunicación por terminal,
 * como una utilidad de línea de comandos. Proporciona métodos para gestionar
 * parámetros así como para imprimir mensajes informativos o de error
 */
public class CommandLineClass {
  /** Cadena que indica la fecha con formato */
  public static final String DATE_FORMAT = "yyyy-MM-dd' 'HH:mm:ssZ";

  /** Nombre de la aplicación */
  protected final String appName;
  /** Indica si se deben usar cuadros de diálogo para los mensajes */
  protected boolean showDialog = false;
  /** Cadena que marca el fin de línea */
  protected static final String NEWLINE = System.getProperty("line.separator");
  /** Escritor de cadenas */
  protected StringWriter strWriter;
  /** Escritor de errores */
  protected PrintWriter errWriter;
  /** Indica si se quiere añadir fecha o el nombre de la aplicación */
  protected boolean logDate = false;

  /**
   * Constructor de la clase
   * 
   * @param aName -
   *          Nombre de la aplicación
   */
  protected CommandLineClass(String aName) {
    // The name becomes the "[name] " prefix in log, info and error. A null name prints as "[null]
    // ".
    appName = aName;
  }

  /**
   * Obtiene el nombre de la aplicación
   * 
   * @return El nombre de la aplicación
   */
  public String getApplicationName() {
    return appName;
  }

  /**
   * Determina si se ha indicado una opción en la linea de comandos. En caso
   * afirmativo la elimina de la misma
   * 
   * @param argList -
   *          La lista de argumentos
   * @param option -
   *          La opción a encontrar
   * @return Si se ha encontrado la opción
   */
  protected boolean processOption(ArrayList<String> argList, String option) {
    boolean bFound = false;
    // indexOf compares with equals, so only an exact, case-sensitive match counts. Only the first
    // occurrence is removed, so a repeated option leaves later copies in the list.
    int index = argList.indexOf(option);
    if (index != -1) {
      bFound = true;
      // This changes the caller's list, so later argument handling sees only what is left.
      argList.remove(index);
    }
    return bFound;
  }

  /**
   * Se usa cuando de produce un error general en el ejecución Escribe en la
   * salida de error información sobre el error ocurrido, el traceback y la
   * excepción asociada (si la hay) y cierra la aplicación
   * 
   * @param text -
   *          Descripción del error
   * @param cause -
   *          La excepción asociada
   */
  protected void abort(String text, Exception cause) {
    // The text, trace and summary go into the in-memory error buffer. Nothing reaches stderr until
    // flushErrorMessage runs.
    PrintWriter err = getErrorWriter();
    err.println("[ERROR] " + text);
    // Si hay excepción se saca el traceback
    if (cause != null)
      cause.printStackTrace(err);

    // Si hay causa se saca
    if (cause != null)
      err.println(cause.getClass().getCanonicalName() + " - " + cause.getMessage());

    // Se saca el mensaje por pantalla y se sale
    flushErrorMessage();
    // This ends the JVM, so code after a call to abort never runs.
    System.exit(-1);
  }

  /**
   * Escribe el mensaje indicado en la salida estándar anteponiendo el nombre de
   * la aplicación o la fecha
   * 
   * @param s -
   *          El mensaje a mostrar
   * @return El mensaje a mostrar
   */
  protected String log(String s) {
    String filler = getFiller();
    String output = filler + s;
    System.out.println(output);
    return output;
  }

  /**
   * Obtiene el prefijo a añadir a los mensajes Puede ser la fecha actual o el
   * nombre de la aplicación, dependiendo de la configuración
   * 
   * @return El prefijo a añadir a las cadenas
   */
  private String getFiller() {
    // logDate chooses between a timestamp prefix and the "[name] " prefix. The two never appear
    // together.
    String filler = logDate ? getFormattedDatetime() + " " : "[" + appName
        + "] ";
    return filler;
  }

  /**
   * Obtiene la fecha actual con un formato
   * 
   * @return La fecha actual formateada
   */
  public static String getFormattedDatetime() {
    // A new formatter is built on every call because SimpleDateFormat is not thread-safe. It uses
    // the default time zone, and the Z pattern prints the offset as, for example, +0100.
    SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
    return df.format(new GregorianCalendar().getTime());
  }

  /**
   * Realiza un escribe un mensaje informativo, que se usa cuando no hay
   * problemas en la ejecución
   * 
   * @param s -
   *          El mensaje a escribir
   */
  protected void info(String s) {
    // In dialog mode the prefix is dropped. info never uses the date prefix, even when logDate is
    // set. No line break is added, because showMessage uses print.
    String filler = showDialog ? "" : "[" + appName + "] ";
    showMessage(filler + s, false);
  }

  /**
   * Escribe un mensaje de error.
   * 
   * @param s -
   *          El mensaje a mostrar
   * @param e -
   *          La extructura que contiene el error
   */
  protected void error(String s, Throwable e) {
    // The message is flushed to stderr first. The stack trace then goes straight to System.err
    // through printStackTrace(), bypassing the buffered writer.
    error(s);
    // Se saca el traceback
    if (e != null)
      e.printStackTrace();
  }

  /**
   * Escribe un mensaje de error.
   * 
   * @param s -
   *          El mensaje a mostrar
   */
  protected void error(String s) {
    PrintWriter err = getErrorWriter();
    // In dialog mode no prefix is added. Otherwise the prefix follows logDate, unlike info.
    String fillerError = showDialog ? "" : getFiller();
    err.println(fillerError + s);
    // Se envía el mensaje
    flushErrorMessage();
  }

  /**
   * Muestra el mensaje indicado por la salida estándar o por la de error
   * 
   * @param text -
   *          El mensaje a mostrar
   * @param isError -
   *          Indica si se trata de un error
   */
  protected void showMessage(String text, boolean isError) {
    // print, not println: callers must supply their own line breaks. Errors get them from
    // PrintWriter.println.
    PrintStream stream = isError ? System.err : System.out;
    stream.print(text);
  }

  /**
   * Envía el mensaje de error
   */
  private void flushErrorMessage() {
    // Se vuelca el resultado
    String errText = strWriter.toString();
    showMessage(errText, true);
    // A fresh buffer replaces the old one, so each flush prints only the text written since the
    // previous flush.
    createErrorWriter();
  }

  /**
   * Se obtiene el objeto que muestra los errores así como lo crea si no existe
   * 
   * @return El objeto que muestra los errores
   */
  private PrintWriter getErrorWriter() {
    // Created lazily, which means strWriter is always set before flushErrorMessage reads it.
    if (errWriter == null) {
      createErrorWriter();
    }
    return errWriter;
  }

  /**
   * Se crea el objeto que muestra los mensajes de error
   * 
   */
  private void createErrorWriter() {
    strWriter = new StringWriter();
    errWriter = new PrintWriter(strWriter);
  }
}
