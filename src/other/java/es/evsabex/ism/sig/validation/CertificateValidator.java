package es.evsabex.ism.sig.validation;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMParametersException;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.pki.CertificateSetWithValidation;
import es.evsabex.ism.core.pki.CertificateWrapper;
import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;
import es.evsabex.ism.core.pki.SecurityProviders;
import es.evsabex.ism.sig.service.NoValidationResponse;
import es.evsabex.ism.sig.service.ValidationResponse;
import es.evsabex.ism.sig.service.ValidationResponseList;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

/**
 * Clase que implementa la validacion de un certificado.
 */
public class CertificateValidator {
    private X509Certificate m_aCert = null;

    private byte m_bOperation = 0;

    /**
     * Validation responses from Revocation check
     */
    private ValidationResponseList validationResponses = null;

    public ValidationResponseList getValidationResponses() {
        return validationResponses;
    }

    /**
     * Constructor.
     * 
     * @param abCert
     *            la sequencia de bytes que representa el certificado.
     * @throws ISMSystemException
     *             en caso de error.
     */
    public CertificateValidator(byte[] abCert) throws ISMSystemException {
        SecurityProviders secProviders = SecurityProviders.getInstance();
        try {
            CertificateFactory aCF = secProviders.getX509CertificateFactory();
            m_aCert = (X509Certificate) aCF.generateCertificate(new ByteArrayInputStream(abCert));
        } catch (java.security.cert.CertificateException e) {
            throw new ISMSystemException("SYSTEM.CERT_CODING_ERROR", e, "validator");
        }
    }

    /**
     * Metodo que realiza todas las validaciones posibles. 1. Validez. 2.
     * Revocacion. 2. Cadena. Segun las propiedades carga los metodos de
     * validacion adecuados.
     * 
     * @param aDate
     *            Fecha de la firma (OPCIONAL: puede ser null)
     * @throws ISMCertificateException
     *             si hay algun error en la validacion
     * @throws CertificateEncodingException
     * @throws ISMParametersException
     * @throws ISMSystemException
     */
    public void assertAllValidity(Date aDate) throws ISMCertificateException, ISMSystemException,
                    ISMParametersException, CertificateEncodingException {
        if (isSignature(m_bOperation)) {
            CertificateWrapper aWrapper = new CertificateWrapper(m_aCert);
            aWrapper.assertKeyUsageGoodForSigning();
        }
        assertValidDate(aDate);
        assertValidCASignature();

        validationResponses = assertValidRevocationStatus(aDate);
    }

    /**
     * Valida la fecha.
     * 
     * @throws ISMCertificateException
     */
    private void assertValidDate(Date aDate) throws ISMCertificateException {
        try {
            boolean verifyExpiryDate = true;
            try {
                ISMPreferences evsabex = ISMPreferences.getInstance();
                // Hay que poder desactivar la verifyExpiryDate de caducidad
                verifyExpiryDate = evsabex.getBooleanProperty("core.VerifyExpiry", true);
            } catch (Exception e) {
                // Si no se ha cargado bien el archivo de configuración se sigue
                // verificando la caducidad.
            }
            if (verifyExpiryDate && aDate != null) {
                m_aCert.checkValidity(aDate);
            } else if (verifyExpiryDate) {
                m_aCert.checkValidity();
            }
        } catch (CertificateExpiredException e) {
            throw new ISMCertificateException(PKI.CertificateValidity.EXPIRED, e, null);
        } catch (CertificateNotYetValidException e) {
            throw new ISMCertificateException(PKI.CertificateValidity.NOTYETVALID, e, null);
        }
    }

    /**
     * Valida el estado de revocacion del certificado.
     * 
     * @throws ISMCertificateException
     * @throws ISMParametersException
     * @throws ISMSystemException
     * @throws CertificateEncodingException
     */
    private ValidationResponseList assertValidRevocationStatus(Date aDate) throws ISMCertificateException,
                    ISMSystemException, ISMParametersException, CertificateEncodingException {

        ValidationResponseList responses = new ValidationResponseList();

        // Cargo el validador adecuado.
        ISMPreferences aPref = ISMPreferences.getInstance();
        String aVerifRevocation = aPref.getVerifyRevocation();
        // Obtenemos la informacion de la cadena de certificados.
        CertificateSetWithValidation aCertPath = CertificateSetWithValidation.getInstance();

        // Inicializo variable para cotejar el nombre del emisor con el sujeto.
        // Tendremos una sola llamada a este metodo a la cadena.
        X509Principal issuerDN = null;
        X509Principal subjectDN = null;

        X509Certificate checkedCert = m_aCert;
        do {
            issuerDN = PrincipalUtil.getIssuerX509Principal(checkedCert);
            subjectDN = PrincipalUtil.getSubjectX509Principal(checkedCert);

            /*
             * Para los certificados emitidos por la CA fnmt-usuarios no se
             * validará su estado de revocación
             */
            String userCA = "C=ES,O=FNMT-RCM,OU=Ceres,CN=AC FNMT Usuarios";
            String certVerifRevocation = aVerifRevocation;
            if (userCA.equals(issuerDN.getName())) {
                // Sobrescribo el método de validación de revocación,
                // certificados de la CA fnmt-user
                certVerifRevocation = "none";
            }

            CertificateStatusValidator aValidator;
            if (certVerifRevocation.equals("crl")) {
                aValidator = ValidatorByCRL.getInstance();
            } else if (certVerifRevocation.equals("crlmirror")) {
                aValidator = ValidatorByCRLMirror.getInstance();
            } else if (certVerifRevocation.equals("ocsp")) {
                aValidator = ValidatorByOCSP.getInstance();
            } else if (certVerifRevocation.equals("default")) {
                aValidator = new ValidatorByCertificateInfo();
            } else if (certVerifRevocation.equals("none")) {
                aValidator = new DefaultStatusValidator();
            } else {
                throw new ISMParametersException("PARAMS.REVOCATION_UNKNOWN", null,
                                "Unknown validation configuration value: " + certVerifRevocation);
            }

            Object o = aValidator.verifyRevocation(checkedCert, aDate);
            if (o == null) {
                o = new NoValidationResponse();
            }
            responses.addResponse((ValidationResponse) o);

            checkedCert = aCertPath.findCertificate(issuerDN);
        } while (!issuerDN.equals(subjectDN));
        return responses;
    }

    /**
     * Valida la firma de la cadena de emisores.
     * 
     * @throws ISMCertificateException
     * @throws ISMParametersException
     * @throws ISMSystemException
     */
    private void assertValidCASignature() throws ISMCertificateException, ISMSystemException,
                    ISMParametersException {
        CertificateSetWithValidation aCertPath = CertificateSetWithValidation.getInstance();
        try {
            // Cogemos el emisor del cetificado con el que se firmo.
            X509Principal aIssuerDN = PrincipalUtil.getIssuerX509Principal(m_aCert);
            // Cogemos los bytes a firmar.
            byte abTBSData[] = m_aCert.getTBSCertificate();
            // Cogemos la firma.
            byte[] abSignature = m_aCert.getSignature();
            // Cogemos el algoritmo con el que esta firmado.
            String aCertSigAlgorithm = m_aCert.getSigAlgName();

            // Validacion de la firma.
            aCertPath.setRelatedCaRoot(m_bOperation);
            aCertPath.searchCAAndVerify(aIssuerDN, abTBSData, abSignature, aCertSigAlgorithm);
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new ISMCertificateException(PKI.CertificateValidity.WRONG_ENCODING, e, null);
        }
    }

    public void setCertOp(byte bOp) {
        // La operacion pude ser una firma o encriptación
        boolean isSig = isSignature(bOp);
        boolean isEnc = isCiphering(bOp);
        if (!isSig && !isEnc) {
            // Si NO es cifrado NI firma se dejaba asignada la operación
            // general. Puede no validar.
            bOp = 0;
        }
        m_bOperation = bOp;
    }

    private boolean isCiphering(byte bOp) {
        return (bOp == 3 || bOp == 4);
    }

    private boolean isSignature(byte bOp) {
        return (bOp == 1 || bOp == 2);
    }
}
