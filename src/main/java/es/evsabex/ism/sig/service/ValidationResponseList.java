package es.evsabex.ism.sig.service;

import es.evsabex.ism.core.pki.ISMCertificateException;
import es.evsabex.ism.core.pki.PKI;

import java.util.ArrayList;
import java.util.List;

/**
 * revocation answers for the certificates of a chain, with the validity found for the certificate
 */
public class ValidationResponseList {

	private List<ValidationResponse> list = new ArrayList<ValidationResponse>();

	private PKI.CertificateValidity certificateValidity = null;
	private ISMCertificateException cause = null;

	public void addResponse(ValidationResponse response) {
		list.add(response);
	}

	public List<ValidationResponse> getList() {
		return list;
	}

	public PKI.CertificateValidity getCertificateValidity() {
		return certificateValidity;
	}

	public void setCertificateValidity(PKI.CertificateValidity certificateValidity) {
		this.certificateValidity = certificateValidity;
	}

	/** The exception that gave this validity, for this certificate only */
	public ISMCertificateException getCause() {
		return cause;
	}

	public void setCause(ISMCertificateException cause) {
		this.cause = cause;
	}
}
