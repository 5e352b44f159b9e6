package es.evsabex.ism.sig.validation;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CRLUtils;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;

/**
 * Keeps a local copy of the CRL published at <code>sig.CRLMirrorURL</code>.
 * The CRL is downloaded when the mirror is created, and again every
 * <code>sig.CRLMirrorUpdate</code> minutes (60 by default) once the mirror
 * is started. If a download fails, the last CRL is kept.
 */
public class CRLMirror extends Thread {
    /** Where the CRL is published */
    private final String m_aUrl;

    /** Time between downloads, in milliseconds */
    private final long m_lUpdate;

    /** The last CRL downloaded */
    private volatile X509CRL m_aCrl;

    /**
     * Reads the settings and downloads the CRL for the first time.
     * 
     * @throws ISMSystemException
     *             if the setting is missing or the CRL cannot be downloaded
     */
    public CRLMirror() throws ISMSystemException {
        super("CRLMirror");
        setDaemon(true);
        ISMPreferences prefs = ISMPreferences.getInstance();
        m_aUrl = prefs.getStringProperty(ISMPreferences.KEY_CRLMIRRORURL, false);
        m_lUpdate = prefs.getIntegerProperty(
                ISMPreferences.KEY_CRLMIRRORUPDATE, 60) * 60000L;
        m_aCrl = download();
    }

    /**
     * @return the last CRL downloaded
     */
    public X509CRL getCRL() {
        return m_aCrl;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(m_lUpdate);
                m_aCrl = download();
            } catch (InterruptedException e) {
                return;
            } catch (ISMSystemException e) {
                // The last CRL is kept until the next try
            }
        }
    }

    private X509CRL download() throws ISMSystemException {
        try {
            return CRLUtils.getCRL(m_aUrl);
        } catch (IOException e) {
            throw new ISMSystemException("SYSTEM.CRLEXCEPTION", e, m_aUrl);
        } catch (CRLException e) {
            throw new ISMSystemException("SYSTEM.CRLEXCEPTION", e, m_aUrl);
        }
    }
}
