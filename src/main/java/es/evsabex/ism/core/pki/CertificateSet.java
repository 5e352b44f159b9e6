package es.evsabex.ism.core.pki;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bouncycastle.asn1.x509.X509Name;

public class CertificateSet {

    private static final String CERTSTORE_TYPE_ZIP = "ZIP";
    private static final String CERTSTORE_TYPE_DIR = "DIR";
    String aCertSetLocation;
    String aCertSetPropName;
    private final List<X509Certificate> certificateList;
    /* Guarda la relación entre el nombre del fichero en el certStore
     * y el certificado en él contenido. 
     */
    private List<CertFile> certificateFileList;

    public class CertFile {

        public String filename;
        public X509Certificate certificate;

        public CertFile(String filename, X509Certificate certificate) {
            this.filename = filename;
            this.certificate = certificate;
        }
    }

    /**
     * Constructor de CertificateSet.
     *
     * @param aCertSetPropName Propiedad de las preferencias con la localización del almacén.
     * @throws ISMSystemException
     * @throws ISMParametersException
     */
    public CertificateSet(String aCertSetPropName)
            throws ISMSystemException, ISMParametersException {
        // CertStore puede ser un fichero ZIP o JAR, o bien un directorio.
        this.aCertSetPropName = aCertSetPropName;
        // Se toma el valor de la propiedad.
        ISMPreferences prefs = ISMPreferences.getInstance();
        aCertSetLocation = prefs.getStringProperty(aCertSetPropName);

        String[] trustStoreParts = aCertSetLocation.split(",");
        if (trustStoreParts.length != 2) {
            throw new ISMParametersException("PARAMS.PROPERTY_INCORRECT_VALUE",
                    null, aCertSetPropName + "=" + aCertSetLocation);
        }

        String aCertStoreType = trustStoreParts[0].toUpperCase();
        String aCertStorePath = trustStoreParts[1];

        if (aCertStoreType.equals(CERTSTORE_TYPE_DIR)) {
            aCertStorePath = prefs.getAsCanonicalPath(aCertStorePath);
        }
        certificateList = loadAvailableCerts(aCertStoreType, aCertStorePath);
    }
    /**
     * @param certificates
     */
    public CertificateSet(List<X509Certificate> certificates) {
        certificateList = new ArrayList<X509Certificate>(certificates);
    }

    public int size() {
        return certificateList == null ? 0 : certificateList.size();
    }

    public String getLocation() {
        return aCertSetLocation;
    }

    public List<X509Certificate> getCertificates() {
        return certificateList;
    }

    /** Relación entre nombre de fichero y certificado,
     *  con el objeto de poder archivarlo por el mismo nombre de fichero.
     */
    public List<CertFile> getCertificateFileList() {
        return certificateFileList;
    }

    public static X509Certificate getCertificate(String aFolder, String aFileName)
            throws FileNotFoundException, CertificateException, ISMSystemException {
        X509Certificate aCert = null;
        FileInputStream aFile = new FileInputStream(aFolder + aFileName);
        CertificateFactory aCF = SecurityProviders.getInstance().getX509CertificateFactory();
        aCert = (X509Certificate) aCF.generateCertificate(aFile);
        try {
            aFile.close();
        } catch (IOException ioe) {
        }
        return aCert;
    }

    /** Encontrar en esta lista el certificado del sujeto dado.
     *
     * @param aSubjectDN SubjectDN del objetivo buscado.
     */
    public X509Certificate findCertificate(Principal aSubjectDN) {
        return CertificateSet.findCertificate(aSubjectDN, certificateList);
    }

    public static X509Certificate findCertificate(Principal aSubjectDN, List<X509Certificate> aList) {
        X509Certificate aCert = null;
        Iterator<X509Certificate> aIt = aList.iterator();
        boolean zFound = false;
        while (aIt.hasNext() && !zFound) {
            aCert = aIt.next();
            if (aCert != null && aSubjectDN.equals(aCert.getSubjectDN())) {
                zFound = true;
            }
        }
        if (!zFound) {
            aCert = null;
        }
        return aCert;
    }

    /** Busca un certificado cuyo sujeto coincida con la expresión regular.
     * 
     * @param regexSubjectDN expresión regular del sujeto buscado.
     * @param aList lista de certificados donde buscar.
     * @return el certificado encontrado, o null si no hay ninguno.
     */
    public static X509Certificate findCertificate(String regexSubjectDN, List<X509Certificate> aList) {
        X509Certificate theCert = null;
        Iterator<X509Certificate> aIt = aList.iterator();
        boolean zFound = false;
        while (aIt.hasNext() && !zFound) {
            X509Certificate cert = aIt.next();
            if (cert != null) {
                try {
                    zFound = new CertificateWrapper(cert).matchesSubject(regexSubjectDN);
                    if (zFound) {
                        theCert = cert;
                    }
                } catch (ISMException ex) {
                }
            }
        }
        return theCert;
    }

    /** Encontrar en esta lista el certificado del sujeto dado.
     *
     * @param aIssuerDN nombre del emisor del certificado buscado.
     * @param serialNumber serial number del certificado buscado.
     */
    public X509Certificate findCertificate(X509Name aIssuerDN, BigInteger serialNumber) {
        X509Certificate aCert = null;
        Iterator<X509Certificate> aIt = certificateList.iterator();
        boolean zFound = false;
        while (aIt.hasNext() && !zFound) {
            aCert = aIt.next();
            X509Name x509IssuerName = new X509Name(aCert.getIssuerDN().toString());
            if (aCert != null && aIssuerDN.equals(x509IssuerName)
                    && aCert.getSerialNumber().equals(serialNumber)) {
                zFound = true;
            }
        }
        if (!zFound) {
            aCert = null;
        }
        return aCert;
    }

    /** Encontrar en esta lista el emisor de un certificado dado.
     *
     * @param aCert Almacén de los datos del certificado.
     */
    public X509Certificate findIssuerCertificate(X509Certificate aCert) throws FileNotFoundException, CertificateException {
        Iterator<X509Certificate> aIterator = certificateList.iterator();
        boolean zFound = false;
        X509Certificate aIssuerCert = null;
        while (aIterator.hasNext() && !zFound) {
            aIssuerCert = aIterator.next();
            zFound = aIssuerCert != null && aIssuerCert.getSubjectDN().equals(aCert.getIssuerDN());
        }
        if (!zFound) {
            aIssuerCert = null;
        }
        return aIssuerCert;
    }

    /*
     * Carga los certificados según el tipo de almacén.
     */
    private List<X509Certificate> loadAvailableCerts(String aCertStoreType, String aCertStorePath)
            throws ISMSystemException, ISMParametersException {
        List<X509Certificate> certificates = null;
        if (aCertStoreType.equals(CERTSTORE_TYPE_DIR)) {
            certificates = loadCertsFromDir(aCertStorePath);
        } else if (aCertStoreType.equals(CERTSTORE_TYPE_ZIP)) {
            certificates = loadCertsFromZip(aCertStorePath);
        } else {
            throw new ISMParametersException("PARAMS.PROPERTY_INCORRECT_VALUE",
                    null, aCertSetPropName + "=" + aCertSetLocation + ",[...]");
        }
        return certificates;
    }

    /*
     * Carga los certificados de un fichero ZIP.
     */
    private List<X509Certificate> loadCertsFromZip(String aTrustStorePath)
            throws ISMSystemException, ISMParametersException {
        ZipInputStream aZip;
        ZipEntry zipEntry;

        try {
            InputStream is;
            if (aTrustStorePath.startsWith("http")) {
                try {
                    URL url = new URL(aTrustStorePath); // HTTP (esto no hace conexión)

                    is = url.openStream(); // Esto sí hace conexión, pero no lee nada.
                } catch (IOException ex) {
                    throw new ISMSystemException("SYSTEM.IOEXCEPTION", ex, aTrustStorePath);
                }
            } else {
                ClassLoader loader = getClass().getClassLoader();
                is = loader.getResourceAsStream(aTrustStorePath);
            }
            aZip = new ZipInputStream(is); // Use of ZipInputStream instead of ZipFile

            zipEntry = aZip.getNextEntry(); // If exists an error -> Exception
        } catch (Exception e) {
            throw new ISMParametersException("PARAMS.PROPERTY_INCORRECT_VALUE", null,
                    aCertSetPropName + "=" + aCertSetLocation + ",[...]");
        }
        if (zipEntry == null) {
            return null;
        }
        LinkedList<X509Certificate> aList = new LinkedList<X509Certificate>();
        certificateFileList = new LinkedList<CertFile>();
        X509Certificate aCert = null;

        do {
            try {
                aCert = getCertificate(aZip, zipEntry);
                if (aCert != null) {
                    aList.addFirst(aCert);
                    certificateFileList.add(new CertFile(zipEntry.getName(), aCert));
                }
            } catch (Exception ex) {
                // Si no se puede leer el certificado, no incluirlo
            }
            try {
                zipEntry = aZip.getNextEntry();
            } catch (IOException ex) {
                throw new ISMParametersException("SYSTEM.IOEXCEPTION", ex, aTrustStorePath);
            }
        } while (zipEntry != null);

        try {
            aZip.close();
        } catch (Throwable e) {
        } // Liberar el recurso incluso si falla

        return aList;
    }

    /*
     * Carga los certificados de un directorio.
     */
    private List<X509Certificate> loadCertsFromDir(String aTrustStorePath) {
        File aFile = new File(aTrustStorePath);
        String[] aFileNames = aFile.list();
        if (aFileNames == null) {
            return null;
        }

        LinkedList<X509Certificate> aList = new LinkedList<X509Certificate>();
        certificateFileList = new LinkedList<CertFile>();
        X509Certificate aCert;

        for (String fileName : aFileNames) {
            try {
                aCert = getCertificate(aTrustStorePath, fileName);
                if (aCert != null) {
                    aList.addFirst(aCert);
                    certificateFileList.add(new CertFile(fileName, aCert));
                }
            } catch (Exception ex) {
                // Si no se puede leer el certificado, no incluirlo
            }
        }
        return aList;
    }

    /** Resuelve el certificado de un fichero del trust store.
     *
     * @param aZip Almacén-ZIP del trust store.
     * @param aEntry Fichero con el certificado.
     * @return Certificado X.509v3 del fichero.
     * @throws ISMSystemException
     * @throws IOException
     * @throws CertificateException
     */
    private X509Certificate getCertificate(ZipInputStream aZip, ZipEntry aEntry)
            throws ISMSystemException, IOException, CertificateException {
        byte[] abCert;

        /* Lee el certificado X.509v3 contenido en el fichero ZIP */
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        for (int c = aZip.read(); c != -1; c = aZip.read()) {
            bos.write(c);
        }

        aZip.closeEntry();
        abCert = bos.toByteArray();

        /* Genera el certificado a Java */
        InputStream is = new ByteArrayInputStream(abCert);
        CertificateFactory aCF = SecurityProviders.getInstance().getX509CertificateFactory();
        return (X509Certificate) aCF.generateCertificate(is);
    }
}
