package es.evsabex.ism.manufacturer.evsabex;

import com.itextpdf.text.Image;

import es.evsabex.ism.constraint.RestrictionError;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.Preferences;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.gui.AboutDialog;
import es.evsabex.ism.gui.InfoDialog;
import es.evsabex.ism.gui.UpdateDialog;
import es.evsabex.ism.gui.model.AboutData;
import es.evsabex.ism.i18n.GetText;
import es.evsabex.ism.license.LicenseSet;
import es.evsabex.ism.license.LicensedFeature;
import es.evsabex.ism.manufacturer.Manufacturer;

import java.awt.Frame;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JDialog;

import org.bouncycastle.util.encoders.Base64;

/**
 * Manufacturer holding the branding constants and URLs and gating features by license. License
 * state and bypass are static and shared by all instances. restrictedProps is per instance.
 */
public class Evsabex implements Manufacturer {

   /** The manufacturer name */
   public static final String EVSABEX = "Vendor";

   /** Application name */
   public static final String APPNAME = "ClickSign";

   /** Version number */
   public static final String APPVERSION = "10.9";

   /** Copyright date */
   public static final String COPYRIGHT = "(c) 2002-2016 " + EVSABEX;

   /** Property file name */
   public static final String PROPNAME = "ism";

   /** Manufacturer base URL */
   public static final String URL_EVSABEX = "http://www.vendor.example/";

   /** Product URL. */
   public static final String URL_PATH_PRODUCT = "http://www.product.example/";

   /** Campaign query. %2$s is the medium type. */
   public static final String GA_CAMPAIGN = "?utm_source=%2$s&utm_medium=link&utm_campaign=Free%%2BClicksign";

   /** All products URL. %1$s is the user GetText.getLanguage(). */
   public static final String URL_PATH_ALL_PRODUCTS = "http://www.vendor.example/%1$s/productos";

   /** Support URL. %1$s is the user GetText.getLanguage(). */
   public static final String URL_PATH_SUPPORT = "http://www.product.example/%1$s/soporte";

   /** Support form URL. %1$s is the user GetText.getLanguage(). */
   public static final String URL_PATH_SUPPORT_FORM = "http://www.product.example/%1$s/formulario-de-soporte";

   /** Update URL. %1$s is the user GetText.getLanguage(). */
   public static final String URL_PATH_UPDATE = "http://www.product.example/%1$s/descargas";

   /** Default body for "send link by mail button" */
   public static String MAIL_BODY;
   
   /** The global instance of the current license set. */
   private static LicenseSet licenseSet = null;

   /** Directory the licenses were loaded from */
   private static String licenseDir = null;

   /** If true valid licenses are returned. */
   private static boolean bypass = false;

   /**
    * Built lazily on the first getProperty call from the license state at that moment. It is never
    * rebuilt, so later license reloads do not change it.
    */
   private Preferences restrictedProps;

   /** The user */
   protected String user = "clicksign";

   /** The password */
   protected String password = "o87+sECTqN4cqCW4y+dkNV==";

   private void iniProperties() {
      if (this.restrictedProps == null) {
         this.restrictedProps = new Preferences();
         // Free means no valid "sig.pkcs7" license. The logo is required only when the copy is
         // free and there is also no "sig.ext.simple.nologo" license. With bypass set both checks
         // pass, so AddLogo is false.
         boolean isFree = !hasValidLicense("sig.pkcs7");
         boolean mustAddLogo = isFree && !hasValidLicense("sig.ext.simple.nologo");
         try {
            this.restrictedProps.setProperty("sig.Pdf.AddLogo", mustAddLogo);
         } catch (ISMSystemException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * To be called once for initializing the Manufactuer (application wide)
    * 
    * @param startupCheck if true, license checks are bypassed
    */
   public void initialise(boolean startupCheck) {
      // Set before the reload so the bypass applies to it. It is static and affects every
      // instance.
      bypass = startupCheck;
      // Static and built only here, so getMailBody returns null until initialise has run, and the
      // last call wins. The medium passed to the campaign query is "MAIL".
      MAIL_BODY = String.format(GetText.getString("EVSABEX.WEB_PRODUCTS"), getProductUrl("MAIL"));
      reloadLicensesIfNeeded();
   }

   /**
    * Returns the application name.
    * 
    * @return the application name
    */
   public String getApplicationName() {
      return Evsabex.APPNAME;
   }

   /**
    * Returns the msanufacturer name.
    * 
    * @return the manufacturer name.
    */
   public String getName() {
      return Evsabex.EVSABEX;
   }

   /**
    * Returns the copyright date.
    * 
    * @return the copyright text.
    */
   public String getCopyright() {
      return Evsabex.COPYRIGHT;
   }

   /**
    * Returns the manufacturer base URL.
    * 
    * @return the URL.
    */
   public String getUrl() {
      return Evsabex.URL_EVSABEX;
   }

   /**
    * Returns the "send link by mail" button default body.
    * 
    * @return MAIL BODY.
    */
   public String getMailBody() {
      return Evsabex.MAIL_BODY;
   }

   /**
    * Returns the application version.
    * 
    * @return the application version.
    */
   public String getVersion() {
      return Evsabex.APPVERSION;
   }

   /**
    * Returns the properties file name.
    * 
    * @return the properties file name
    */
   public String getPropertiesName() {
      return Evsabex.PROPNAME;
   }

   /**
    * Returns the product URL for the combo language.
    * 
    * @param typeOfMedium Medium type for the campaign value
    * @return String
    */
   public String getProductUrl(final String typeOfMedium) {
      String lang = GetText.getLanguage();
      return String.format(Evsabex.URL_PATH_PRODUCT + GA_CAMPAIGN, lang, typeOfMedium);
   }

   /**
    * Returns the support URL for the combo language.
    * 
    * @return String
    */
   public String getSupportUrl() {
      String lang = GetText.getLanguage();
      return String.format(URL_PATH_SUPPORT_FORM, lang);
   }

   /**
    * Returns the value of a restricted property.
    * 
    * @param propName the property name
    * @return String
    */
   public String getProperty(final String propName) {
      // Builds the restricted properties on first use rather than at construction.
      iniProperties();
      // Returns null for any name not set. "sig.Pdf.AddLogo" is the only property set here.
      return this.restrictedProps.getStringProperty(propName, null);
   }

   /**
    * Return an about dialog instance
    */
   public JDialog getAboutDialog() {
      // The application name is upper-cased for dialog titles.
      final String appName = this.getApplicationName().toUpperCase();
      final String appInfo = getClicksignInfo();
      final AboutData aboutData = new AboutData(appName, this.getVersion(), appInfo);
      return new AboutDialog(null, true, aboutData);
   }

   /**
    * Returns a dialog with a generic information message
    */
   public JDialog getInfoDialog(final Frame parent, final String message, final String title) {
      final String appName = this.getApplicationName().toUpperCase();
      // With title "Info" the dialog title is "CLICKSIGN - Info".
      return new InfoDialog(parent, message, appName + " - " + title);
   }

   /**
    * Returns the update informative dialog instance
    */
   public JDialog getUpdateDialog(final Frame parent, final String message, final String title) {
      final String appName = this.getApplicationName().toUpperCase();
      return new UpdateDialog(parent, message, appName + " - " + title);
   }

   /**
    * Clicksign product info in html format
    */
   private String getClicksignInfo() {
      String clicksignInfo = "<b>%1$s</b> <br><br>%2$s <br> <ul><li>%3$s </li> <li>%4$s </li> <li>%5$s </li></ul> ";
      String lang = "en";
      try {
         // The language comes from preferences, not GetText. Any failure is swallowed and "en" is
         // kept, so the about text can always be built.
         lang = ISMPreferences.getInstance().getStringProperty("core.Language", lang);
      } catch (Exception ignored) {
      }
      // The one-argument form shows only the shortened host as link text.
      final String linkToSite = String.format(GetText.getString("EVSABEX.VISIT_US"), buildHyperlink(getProductUrl("dialog")));
      final String linkToUpdates = buildHyperlink(String.format(URL_PATH_UPDATE, lang),
            GetText.getString("EVSABEX.CHECK_FOR_UPDATES"));
      final String linkToProducts = buildHyperlink(String.format(URL_PATH_ALL_PRODUCTS, lang),
            GetText.getString("EVSABEX.KNOW_OTHER_PRODS"));
      final String linkToSupport = buildHyperlink(String.format(URL_PATH_SUPPORT, lang), GetText
            .getString("EVSABEX.SUPPORT"));
      clicksignInfo = String.format(clicksignInfo, getCopyright(), linkToSite, linkToUpdates, linkToProducts,
            linkToSupport);
      return clicksignInfo;
   }

   /**
    * Checks whether the given feature is allowed to run in the current environment.
    * Throws a {@link RestrictionError} if it is not.
    */
   @Override
   public void assertAllowedToRun( String feature ) {

      // A null feature passes with no license check.
      if (feature != null) {
         try {
            limitUsageByLicense(feature);
         } catch (ISMSystemException e) {
            // An ISMSystemException is rethrown as RestrictionError carrying the feature name.
            throw new RestrictionError(e.getMessage(), feature);
         }
      }
   }

   /**
    * Returns true, if a valid license containing the module <code>aModuleName</code>
    * is available.
    * 
    * @param aModuleName The name of the module like "ism-sign".
    * @return true, if the module is available.
    */
   boolean hasValidLicense(final String aModuleName) {
      // bypass is checked before anything is loaded, so while it is set every module counts as
      // licensed and no license files are read.
      if (bypass) {
         return true;
      }
      boolean check;
      // Lazy load. If loading fails, licenseSet stays null and the next call tries again.
      if (licenseSet == null) {
         licenseSet = loadLicenses();
      }
      // Without a license set, every module is reported as unlicensed.
      check = (licenseSet == null) ? false : licenseSet.hasValidLicenseForModule(aModuleName);
      return check;
   }

   /**
    * Checks if a valid licenses for the given module exists.
    * Terminates with an {@link ISMSystemException} if no valid license exists.
    * 
    * @param aModuleName The name of the module.
    * @throws ISMSystemException This exception is thrown, if no valid
    *                            license exists.
    */
   void assertValidLicense( final String aModuleName) throws ISMSystemException {
      if (!hasValidLicense(aModuleName)) {
         // The message key takes the module name as its argument.
         throw new ISMSystemException("SYSTEM.LICENSE_INVALID", null,  aModuleName);
      }
   }

   /**
    * Control the access to the functions of the application.
    * 
    * @param feature
    * @throws ISMSystemException
    */
   private void limitUsageByLicense( final String feature) throws ISMSystemException {
      // Reloading first lets a changed core.LicenseDir take effect before this check.
      reloadLicensesIfNeeded();
      if (feature.equals("ism-licensecheck")) {
         // the license check feature is always allowed
         return;
      }

      if (!hasValidLicense(feature)) {
         // The feature description is localised before it goes into the user message.
         String desc = new LicensedFeature(feature).getLocalisedDescription();
         throw new RestrictionError(getNotAllowedReason(desc), feature);
      }
   }

   /**
    * Checks if the licenseDir changed. In this case, reread the licenses.
    */
   private void reloadLicensesIfNeeded() {
      try {
         // The absolute path is compared with licenseDir, which loadLicenses records only after a
         // successful load. On the first call licenseDir is null, so the set is always loaded
         // once.
         String licDir = ISMPreferences.getInstance().getPathProperty("core.LicenseDir").getAbsolutePath();
         if (licDir == null) {
            licenseSet = null;
         } else if (!licDir.equals(licenseDir)) {
            // When the directory is unchanged the current licenseSet is kept as it is, including a
            // null from an earlier failure. hasValidLicense then retries the load.
            licenseSet = loadLicenses();
         }
      } catch (ISMSystemException e) {
         // Any preferences error drops the licenses, so every check fails unless bypass is set.
         e.printStackTrace();
         licenseSet = null;
      }
   }

   /**
    * Builds the message explaining that a feature is not available in the free version.
    * 
    * @param localisedDescription the localised feature description
    * @return the message
    */
   protected String getNotAllowedReason( final String localisedDescription) {
      // The format text receives the feature description first and the product hyperlink second.
      final String reason = GetText.getString("CONSTRAINT.NOT_FOR_FREE");
      // "ABOUT" is the campaign medium for this link.
      final String hyperlink = buildHyperlink(getProductUrl("ABOUT"));
      return String.format(reason, localisedDescription, hyperlink);
   }

   /**
    * builds an Html hyperlink. If input is "http://aa.bb/cc/dd/ee/ff",then output is
    * "<a href='http://aa.bb/'>http://aa.bb/</a>". In other words, builds a hyperlink with shorter name
    * than the path.
    * 
    * @param url The url may not contain single quotes.
    * @return the full hyperlink.
    */
   private String buildHyperlink( final String url) {
      int closingSlash = url.indexOf("/", 8);
      if (closingSlash == -1) {
         closingSlash = url.length();
      }
      // substring excludes the slash itself, so it is added back. When the host has no trailing
      // slash, the whole url is kept and "/" is appended.
      String strippedUrl = url.substring(0, closingSlash) + "/";
      return buildHyperlink(url, strippedUrl);
   }

   /**
    * builds an Html hyperlink. If inputs are "http://aa.bb/cc/dd/ee/ff" and "visit us" ,then output is
    * "<a href='http://aa.bb/cc/dd/ee/ff'>visit us</a>".
    * 
    * @param url The url may not contain single quotes.
    * @return the full hyperlink.
    */
   private String buildHyperlink( final String url,  final String text) {
      // url sits inside a single-quoted href and is not escaped, so it must not contain a single
      // quote. Text is inserted as given and may carry HTML.
      return "<a href='" + url + "'>" + text + "</a>";
   }

   /**
    * Loads the license set.
    * 
    * @return Returns null, if any errors occurred.
    */
   private LicenseSet loadLicenses() {
      LicenseSet licSet = null;
      try {
         ISMPreferences prefs = ISMPreferences.getInstance();
         File licensePath = prefs.getPathProperty("core.LicenseDir");
         String licDir = licensePath.getAbsolutePath();
         licSet = new LicenseSet(licDir);
         // licenseDir is recorded only when no exception occurred. A failed load therefore leaves
         // the old directory, and the next reloadLicensesIfNeeded call tries again.
         licenseDir = licDir;
      } catch (ISMSystemException e) {
         e.printStackTrace();
      }

      return licSet;
   }

   @SuppressWarnings("unused")
   private static void limitUsageByDate() throws ISMSystemException {
      long now = new GregorianCalendar().getTimeInMillis();
      GregorianCalendar expiryCal = new GregorianCalendar(2008, Calendar.DECEMBER, 31);
      long expiry = expiryCal.getTimeInMillis();
      if (now > expiry) {
         throw new ISMSystemException("SYSTEM.LICENSE_INVALID", null,  GetText.getString("EVSABEX.EXPIRED")
               + new SimpleDateFormat("dd-MM-yyyy").format(expiryCal.getTime()));
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see es.evsabex.ism.manufacturer.Manufacturer#getLogoForPdf()
    */
   public Image getLogoForPdf() {
      // Any failure creating the image is swallowed and null is returned, so callers must accept a
      // null logo.
      Image logo = null;
      try {
            logo = Image.getInstance(getDemoImage());
      } catch (final Exception e) {
      }
      return logo;
   }

   private static byte[] getDemoImage() {
      final String clicksignPng = "iVBORw0KGgoAAAANSUhEUgAAAHUAAAAsCAYAAABbhfeDAAAABGdBTUEAALGPC/xhBQAAAAlwSFlzAAAOwgAADsIBFShKgAAAABh0RVh0U29mdHdhcmUAUGFpbnQuTkVUIHYzLjM2qefiJQAAG9xJREFUeF7tXAd0VMe5BoHtOBhEEVohrRDgxGDHVuxEfsHG2CGJjRMbl8Tdzw2DkATIFGNANAlUEaiL3hG9i15MMQbTEb2DQXQhkLTaVde87xvducwuoiSxc945Yc75zp079Z+/zT9ztapZ4ydMcRtOtWrqWe/0h79pXPrvDpuSlPwQxnAHagE5oT2+KkdZbeTrAjUBG8rK/tl5MAbH4xgeQCFwFeNU/rPj3Kk95iB9jwAPAkUY3/FTjv8fG6vn8hMPJu251kAIwQVVm9JT02oC1rSU1BeAt4F3gJdQ1hyohXwD4M3U5JQ4YD1wEcgFolH+NJ5TgOPAaWAhytrc6wLR9tdAV/SbARwBioDzwDv3Mgbo8yCtQBAQBvQGPgaeRV19NQbyXMMAjLsXOAtswfsXKH/gXub5f9PmgU+T3P6ctNY6euelZ6ojasyo0W6jR41qPTp91KxR6enZo9LSSwBhoBRll4CVwGaUlas6tBcoYzu2uar1qeqbnp6LNi/ejRFo83tjXjWnGDt6jMrvQR0tqtoE2huB9nC0OeZCt+pvR90RzBGPdk8jvxDtKlxoLUX9IPLhbrT+bPWFEVa3wiE+3vZBPl3sYd4T7X29VxV+3WSFrYfXmPxulk8vd/b0XPlmQ9MiH/4i5fPPxq4b8+3Rq/6uRI0fN67OuLFj48aOGWMDxPix48TUKVPEvLlzJaZNmSomjBsvWEdMnjhJrFuzVhw8eFBcuXJFzJ83z6xj+3Nnz4qLFy+KpUsyxbgxY4ltGPO2QiE9GHckx549c5bY9sMP4scffxQXL1yQ/VF+A/hldczEuI+hzV7UV2INYurkKXLetaBv1cpVYsG8+ZJe1nF8tC3Es2LSxIni8KFDIicnR2zZskWuGeW5qL+FPz+bEPWBHZFWb/swa6J9qDXfHmEV9iE+wj7QW9j7eQsIVhR+5SUKu1py87pYwk997unxcMc0/8d6T76QufvU23C93PPMhAU/PHHChDkTx08QkydNEmtWrxEXzp8XZWVlaFqVysvLxdWrV8Xm774TUyZNFosWLhKlpaVm/aqVKwX7T5k8WVy6dMksv3HjhsiYNp11+Zjj8TsxB21GcoytYLBKNptNKhfKy9G/gWt/CMYX5QfYb87s2eLIkSOipKTE7K8yRUVF4sTx41LYFCbb7961y2xXUVEhlmZmynKM1/U/IkQngUb7+juifbMcsb5CIhqIhGDDAQq2LwTbG4LtbhGFwZbKrMBWW+p9NuLAx+krvnMV6LSpU92g2dEQRuWMjAxx5PARwQXeLjkcDmm5C+bPd2LeunXrpEBnzpghKEiV7Ha7ZDbqCoHf6evg3MBDgFQy1PfhGBvWr7/Zv7BQjonyCsDLpX8tlKWS9oULFogb16/flm5VUVxcLBYvWiRpPQoF0NO3xhpQ9829CBV0PwD8FngSYGAnk56/l3FqQIB+EORRR3xT4RhpgHkKl4KlxYZBqH0g1B5e4mqIVXzQMVDU+SJZpGVuDnKdJGP69OeBfAr06NGjorKy0lxnQX6+OHbsmDh8+LB0sazbuWOHQHtBJpaAQSpt3LBBTJ82Tdbt2L5dWjaVY/++fYJjoy4bi22IfE3guRnTMxLQdhNwENiO9/F4ZnCM9d9+a46rlAjlVLoeQAQwTGJ6Rjz6XGOf7HPZTgK6DgFTaEdA++XLl01FPXPmjKJHLFu6THB8JnoXKh/GKgX+atD5BzzDMM90YDkwB++RwDvAC5h7KnkHXAdiUfYh2kxBfiueMXj/nOsClgIz8B4MNHSSgT3S+pAjxnepFGiSnyhKNZD2mCjO6CBKVnwjSjJ7i6K0P0OwfqKgZxMxKPBd8cvPEsXHURPF5bDnMjq0dDejO0xQGyCh4rtNm5wEeurkSWmRtBLWz5o5U6xatUrMnjVLvi9auFBQ61Vif5YT7ENrWLJ4sexnlC/E0xeYC5SodqxXc6BMegtXodIrGGPIeldwHt27cJuggFQ7zkHXSiGTbr0/17hs6VJzXajLBl4BVgOl+pq0fhXIl/Gd/DDoJ20s199d6eX7GY4PwVfFOrDEDrDIYkdC0yqBjmkmime2FRXn4FUrym9qalmJKN8LpvZ7QzT6PEG4d0wR84f3EbZgL/v2Dxr/sU6dh+SA0MhHgRxaF4MFfR8ztLYC9TuA1UAeLUKBgZEuVGWprCfjNm3cKLL27hXbtm1Tfc6gbhfryeSNqD+OPS47O1uchAJt3bpVzJ0zR7alK1dJs1QpDM7DoIbYBEUiQ+k2dQ9z8MABk06dZubZnvQxT4GwL70PAz7WobwMKGQ96VmPrWBfVpZUiAP798uYYimUgGOsXbNGnAf9LGNfKg7Xux0gTxdD2XZgbAZj3L/5btBzGV7Lv4Yt3Kc2AqNZ0s1SqGl+onjq70XF1X3i1KXrYseJi04LO33lhnim13hR//Nk8X7UVJE7uC33V5Hd0XOMr0ddaa0Iit5T+5HOFLos7jnAdgQp9blH4Pkc3mOB4ayj0HWh0rqMPjJYUelHuDtVzict4wIiWn0+tuU7XTwFt2b1aiehkvnsSybqFpkFZjOIYnt9vLy8PGl9rNPnZp6Mp1dhfg3G0/daCkK1X7lihbiem3sLnWzPALIIblvRwmCOglUBGt+pCAzO9MT4YsXy5XIO8H5sDRxdGiLSPQX3K/fSohQ/UbYlWuTZHKJt3ynit6Hjxdqs03KMXJS9HbdAeMJCH+06RuxI7SUKQxANQ6jXAi1ZfVs3bEShItKLZLRHq9ITCZRR4PgJca57MMpasm7WjJmiWCN63dq1qo/cx1Q6c/q0Wc5j0XlE1SpREFy4Yg4tl0cPRtKmpYIRFDQj7mvXrpnlVAwyh7TMzJjhFKmzESPzq1ASegsKUkW8iGxlhM9+q7Gd6EKdCvpYPnf2HEHBqMT4gIqiR/us4/ptBTZY8AE5hx51uyqtyQ8oucHbkzVsA31a2MN9HI4oq3DEQbCJLeB2t4qdxy+KloHp4teBaaL115PE6cs3xOcpS4XPl6miyZcpInLUNETCLaVAiRtdLBenvOrRKiYqyg1nsgye23bv2u0kVGqpcR69JbRHeUvW0Y3omrh61WrznEp3o9KpU6fM8o0bNpqaT0bRlfLsSHfMgIpC59jLly03+1O74SnED1t/MPvmI4CjoHkuBcrZZz9c450SI/J1a9cJnMdNerhOXagUPMeiy1SpoKBAzJk1W5ZPnzpNBl0qHYCbN87Qkh47InWVyJtdO3fK2ILBmUq5sH7jPFxUw9bf+3FcMpTYI3yEI4rW+piouLRf2ItLxauDMkzBvtR/mvDrlCp8gdci54rru1ebAjWEmjOhvcczEeERtXCbsog3KvvAUD1lLlmibmECXS0V7VuyDw/4ulBXrlhp3gIdPHDQHI77Jdvjlkac/fGsWc5ghgxBXaVx62T2p9arRKEy0laWQ2tg1Gr0ycLNUBJvtyaMHy+jdP1s7SpkegReahi3X3IcXagUOMflKcBUStJfdVsmsXPHTrOOcQgvZFhOr0EFUIl7teqnB36Myqkg7FOjoE8TP3t/bxsEi/MoBBvpJ8qPVwUUi7YcEb8JGmUKtkXnNPFs70ni6PlcUbYZlmpYKZ+5gZbzw19q9HhEeHgt3HcuBsTePXtuESrLgR6uQkVZS9ZNmjDRSajLly1jewkGFCqdPHFCltEiaWEq8agk26ek7MOd62Q8LwC8Q5ZRs0oMlKgYTHRpPC6lpaaynx39WuOu1h15uY5RaWnyZovrIcOrO2/ThfLGiu2pvKZQYVljRo+W5dyrVeJRR5WnY/zjoFslWi2uHGUfunVdqJm45FD80LcT7tMUNutqXOvp5W7r0+QQb4zsAwAIt2RhD0S9ZcLmKBEfxc4Xj3dJl4J9Evvo8p0nRGU5NvSkd5yEeqmTZfdfH6tviQgf4paUkDAVEFu+/95JqCuxp7EcCHcVKspasm48hKRbKq3L6CNdqUrcJ1V7PbAi44z2S1KSk2unJCW54/0rQF4k6EI9iytHlRiloi37liSOHCk/FCQnJronJSamoczG/hyXgmegxEjU1XqpGGxD16gS10KhsXwBFEPtn1SkyxAsAx9G6kpRWE6+qTW7Ki3HVnUMjlSi+4USyroa+zs2divo4TWKN0X2bwAKd1BzUZZFra4Ux7KviU5JmeLNobNF6tIdogwaWbpxohkgGdZauecjz5T67nXlHerI+PhBgHRvevoBxwuWj4iPXxIfFycjZTwfATqMGD48jHXUXnVwZ19aF8sJXdNpkSyjRutC3YUQ32i/COPWAV7GfBNZRmtTqRD7FI8WdMNM3IupQAZ9u9HvD+g3HdgAJKJ8FLANuAZUsp3u/jgG3avruilUKJe5BlqX7ll0/lBJKGQql1oz16e3J09VHSNxU6gI9qCAsk4azLUQy/OFoV75hT0RyfbCjREFHPZrUbouRVTmZsMyS0VZSbGouHISVhwhCkP9XPfT67EvNWrn7v6IvNIaHhv7SlxMbAW+KzoxnBfxEJ5AnSMuJiYmNjq6E56r8F4OsFzA7TkJlec2Vae7czKQ5cmJSTKCVIlBhtF+P8ZepI/N6NMUqq1QwM2K7zdvNgMl7kuj4cJIO5Cr5sWzEjiN8WYC05HPZh2DOj3Rk7CcxyvdUhNHJshy8EUe2bLPnZNzEueQp7KSDgZFUCZzvexDz5CvrW/+3Hlmfebim26eETwFyj5SqOve8ah9I8gyGhf1lYXdEM12h3BDCQi3/1O4A/4Lgqg/CXufJ1wtVAoXFw9pHg3q1VcuFRGwZ3Rk1AnAaV+li2G4j3rBOqCSzxHD40XCiJGyjNqmrIeMoVCNtmLP7pvRNM+sLI+NiRG8pVKJe9VwMEb1IZPiY6veGQ2rxACJcyWMGCHPjSpRMIo+CoH3xelgbPRNms2x9SMbBUQr5DwUnC5Uro/ldKX62s6cPiM9TVJColR2KLk5tqI/GVarKy3HVnWL8fFDpWvY64cb6zS3ti3vNW6AY8kGPfi5h3zlyc881zzfzL3FI3XqmN8Ko4ZF1hwWMXTIsIiISroe/SKeLiZrbxaCipnyXMd94crlK/JiIToyUhKmn+XW4pwahXKMhVD+5tcPRqQsIxiYqPMbFWfTxk1SYFMROfKSghbOsWkJulApUPanZVUaHxvYn25ajgtL4Lh078ePHZef3Oj+uCVwTLpslcj4kfFV4/GsbQrVUSSth+XTsBfr+zDH5jvBvZZjcI30cOCf7IP9XeTduOmJqJhq3Qvm39zeGMBRGVnnFK9sfNejSU6gZZEt2FJ6N4EWBFmKD33iOe/9Jxs84e7+sNMnNw4aMSTcM3zw4CxAHvx1wTr5LOOFzKRVop/8ZqoSGcpPZhyH124qHTp4SJYR1NwTiIb1xPGUoCkw3urwPKgLlVbM/mSEftygG05D0EHXeC+J+/N0fAZU9HAulRgfUKEUnYcQkLE9BalodL1QuILol56LfWjBOu9wgW/Oo7v5HBzlqAjs4xqE1pjwSiP3Y596BkO4eyHcclfhQpil57/03LPkTY/QF1vU93WvV+cWgapBBw8c2HrQgAE5AELtZMH97nbfJKmh1HS25WFdt1ZqcOTQofLYoRLvYdlWgRbOc7FuPWzLQIWRKgXPM59KPCbERseY/Xne1QM0Biz8XkuPoJfrQqZ18ZaLwd2gAQPNsXipoQuVzCad4IcYGh6OOCBR9uFxhZH0LByFqLjO35FXyT60cl2oVEy15jlajMDzecSQIbLuFqGyoEG9um7RbRt5Ln+r8ct7P/YceORTz/EHPvGcsPm9xoPS/tLotTdaNWjuXq/uw3UfqXPbv0dSA4f16//HsL79zvbv208MDBsg4qF500AY9wO6MebjsHcN6B8m2EaBZdw/2IaLHxgWJgVDd0Rw/2FbjL0/rF+/bWp87k+MahnJzoQbjI8bbo49ZNBgsz+DCmPOUvS1gU7ZVo3PfZD1nJfCp6Ity1wqvsXtEfdO3hsjKpZMNGi+CjomMe88zwjBsVlGb0AvQKtiQKivl22OaZcTe3bvQb9+kgbSouiiJap+FKIqJ185BuryqxVqYYTPg4Xh1mYFg7zb5vX3fj3na++3Lvdo8ver3S2v53S1tMnp4ul3vqPnPf8hVd8+33gBSd983ecSUA4IF5Th/RzaDAP+jvxhoMKlTYnRl+UK1/t+3ecN9GmAZwrKc4BKl36cLxs4ApRqfTmGHf0SgI7I57nUsb4YuGr0c6WZ72xzBf3HgwZfwIL81mrmka6RAmWi2+UVYb8+38gx0Ue6aApbJZ5VWW6sR18z17DX4BH5ptfZ0CfMSai2odaa9iirxRHp+4I90re9fRgQYW1vH+zTHh/I2+MDeXt8IG+PCLk93PBzVzt7Nsp87ebfKlWrIVphn169vb/u1fttYCCQDCQC/YEOqGusmiLfAGUfANFGm954vgy8BrxpoAOeT+hz4v1XwBdAHJAGRAD/wHhexpjttf5vIN8a5Q8CNZF/inRo9Zznj6iz4vkq0BcY07tnr5l4TgFigPeApuyv0d4QZfo87/bu0ZPKh09lNz9I0KXv37cfX3a+k3e5+kcFumFuB+gnMN9UjEda1bpfwXwNyS+DLlXONs+i3Hk7LIq2WotirS8WxVnbFQ0HYoEoazv7UJ92hYOAft7tbL292tlCLe1sIZZ2EGzbC19aLHcT5n97fY/Qr6b16B4q3Ts/A94pUaC8VKBA0S8PePpf5p8j2toQX2laF41s2qYoAUgEmB/etI0jplkb+9CmbewDfNrY+ni3KehhaVMQAgRb2uQHe7Y+9Elj/tH1/XQbDoR27daie0jXcwBjALFowUL5cZzWyYAwD196+FGCX5cYGIV26y7QtqJ71279vuoeete4pdpp7VG+D+Aj+ZP4nhrgSPYLcKQ3C3CMahZQNPNvAWW7xwVUnN0aUHF6c0DphqSAohEvBNh7NQmwd/MKsIdU4UYXrydS/1TvtlHwfWnXqBESFPy74C5B24FyQBBdg4JFNwi6a3CICDHKjLrLIUFBvVH/r/+dcHGkr0dxnK9/caKff3FaM//icc39S9eH+lcW5/nDVTihMu+Cf9G4D/3xF4X+hSFVgCt+6vAnHrf8meV9YTpzIKhzYEOgY5dOnZcAhwM7dboM5AE5wBmUbe7SuXM42jweFBj4r1kop0SUW7NomLVpcZy1VXGCX6vitOatShe83qqy6HorCLRaVOZfbmUf8EyrwpAmrQqDq4CvNNb2flV/o3Q/3ZkDnTt+6QY0AKxAC6ApYAF+8ZPwrnCQdy1EuH5FMb7Ni+KbNi9K9mtefjCjOQR6R5RkxjTHxYSJ610svmveamT+jSqJEx1q1DZgluPdTStn/S2K4NpGX+id6u7Ujv1cGca5q6PRoJ10OtGGd30d7Ou6XpaZ87jWVzO/zotqXa2x3rvyyGl9jgHete2DrT6OoVYfRLs+RQm/8qm4uMcHQr0jyvav8ckP9jJxPciryckvLPqiP8JES4AVwALgOcAHmGiUsZwYAdRTC0beAozT2ixDvr3B6EeQH+vS/5YfOKGe7dJc2k3Be1NtHipUP63NbOSbafOMxPsXWvuGeJ8E/M1o8wHyEwC57RjM745nDPAw8AQwCwiozvrYD0jV5k9Gvo6LYj6IsgigP2DeCxh9M1zWx/Xyl3z4PWA/n1q2MO/G+KtCT9swH0977KOeFRf2ekKod0TZgbWeBUFeJvAxwOP4Z5ZaxuLexpMC3QCsB1YBLwG/A0qAw0Y569YBfQAyzReIA77V6tmmg7GQQXh+51L3UTUW0ARtzgInXOYhwx8FaFGhBl0cn9gIUJDNgUbAcYCMklaCpzdwCZCHezw5VpFBrweeXPscIAuoC7wAOEh7NfRRcaMBrl3NvxZ5Khl/AikT8jSMfQD59ZZWzjUUAoe0/hxrIFB1xCwI83ErCAeG+rg5opq5VZzd5gah3hFluzLdCrqgj4HcQG/pPjDoA8AmYCnwS4DaxjIy8rfGQj82yln3v0aZP56vGvkXtXr54ye8/w+QD7znWlcN02gFp4Aore3vtblpSdcAMpY0EM8Y43fCk/0pnHTSbcxvRf4y0Nd4pwVVAFcAWigFS8vcAdQD/mDM99dq6KPXkgLX5u+MfAEgL1TwpODOADQICuwo4GfUeSFvA0K0/m8aY77kOt+//Y6BHwKoQVsBWh61UrpXPKm95UAXo5x1vQA7QKFRYJUANZR1noB06Xi2NojuqfWt9qrSmJcCSNW0O0Cbuw7yuUC6Vv+kQUegMT4ZOh1QQm2B/A0gxqAnBfmrwCsABTsEoLUfBOoDLxvzfVCNUNmHfHhXm5+KQS/2NMCtYQtAQZIP9Dz0OvRg9AiPA6VAH63/340x5fbwkyYMTK3fbxBIayDmGoTSWoqBhQAZwrpjADWWxL5uEHbdqKNg2hlMpObT3dFa2Y/936+OeIMJ2Xiaf1+MPL0E56bC0FLzgCSNKayn9n8G0P3S5Y0GlFCbGnMONOiJxfsFgEwnbSeN8XfhSUult+F81bnftkbdG9r8VHS61JYALZkKxP6KhypPj0YrpqV30/qTd2zT9icVqLFYCvUAwL2gKxAM/InMAejiSAz3DrrH08A/AOViX0O+DGAAwX4dAbn540lLJtG0HtbRXXnfRqh0Tz8CrkLl3BTqLwAKNcFFqPQYnwCNDdoo1E+BeQAtnUomf7mGJ103FYfehFHsGwBdNi2MgZraU03BaXOpute0Mq6V7vdXAOMPrpVBJddKMDAifaSD+z4V0FWoXN/PJtQ9GJzW6RSm451CpYuhq6C7WQwwspNRH57tAQr1FsJQRrdEou/6c360ofUwqNGFyiBNABQS3Rvdr17/G7yTqRQ690e6O0bmA4yxKAh6EPkLP6OOQlVKR8EyGt7J9QAUDF3k29W4X24lrDOtGPkPAXoiWqHac1/VhM56CvVZgEIln3ShvoV3ru9n2VNpqdRYCsz1HGcGSgZjuD9y76UmUrvpxr4HhgFkvgIXwSMCI1/uZXrdk9UwjUKlpa7U2nLP2w0wGKOlMgBhtKrGovcgLaxnoMRjGCN4HnW2AbRMBkGfGrQzCKNQZbSJJ7cPKrKyVCowxxvuQm8rvFOBNrvU0StwT6abfx6gApsKgTwDSrpnbmHNAFrqTG3sROS3A06/1f1JXDEGpVB/AGYATvfBxmKc9kKUvQ+wTP6/CDwZkNBKaBUKIUYdLYhBmF4XfRuhMmDR253H+1Oa5lOwFJpqcw55p1+k451ul4z+G8BgyPz/EshTyEcA+YNlPClURr88xsljCZ4UEPdmnY5wo45ndp1G7sXywwietOSLnFej9128cw+nslCo9ET6uJxHRsc/S8Lg3GecfwRbRSxdFCNi8380MG+UmbcmeGe056fBvD5DGa1Qr6v2/zWQ2S7trNUIn2djNRaZ7OpZWM/9lUcyHmn02yJ6lib6mHhn1Ft1AWCkaujQz6E6jZxHBWXcHsgn/cKBpwrSIA3FyOt8cPo1/M8i2PuD3ufAfQ7c58B9DtznwH8ZB/4PThpEJYbxi5YAAAAASUVORK5CYII=";
      // The Base64 text is decoded anew on every call into the raw bytes given to
      // Image.getInstance.
      return Base64.decode(clicksignPng);
   }

    /**
     * Returns the user and password fields in that order. Both are protected, so subclasses may
     * replace them.
     */
    public String[] getBackendAccount(){
        try {
            return new String[]{user,password};
        }catch (Exception e){
            e.printStackTrace();
            return new String[]{"none","wrong"};
        }
    }
}
