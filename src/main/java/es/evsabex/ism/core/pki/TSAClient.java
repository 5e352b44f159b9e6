package es.evsabex.ism.core.pki;

import es.evsabex.annotations.NeedLicense;
import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.general.ISMSystemException;
import es.evsabex.ism.core.general.ProxySession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.tsp.TimeStampReq;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * Class that implements a Time Stamp client (as defined (informative) in RFC3161)
 */
@NeedLicense(feature = "timestamp")
public class TSAClient
{
  // RFC 3161 Time Stamp response status and failure codes
  private static final int STATUS_GRANTED = 0;
  private static final int STATUS_GRANTEDWITHMODS = 1;
  private static final int STATUS_REJECTION = 2;
  private static final int STATUS_WAITING = 3;
  private static final int STATUS_REVOCATIONWARNING = 4;
  private static final int FAILURE_BADALG = 0;
  private static final int FAILURE_BADREQUEST = 2;
  private static final int FAILURE_BADDATAFORMAT = 5;
  private static final int FAILURE_TIMENOTAVAILABLE = 14;
  private static final int FAILURE_UNACCEPTEDPOLICY = 15;
  private static final int FAILURE_UNACCEPTEDEXTENSION = 16;
  private static final int FAILURE_ADDINFONOTAVAILABLE = 17;
  private static final int FAILURE_SYSTEMFAILURE = 20;
  /**
   * Catcert TSA policy OID
   */
  public static final String TSA_POLICY_CATCERT =		//TSA Policy CATCERT OID
    "1.3.6.1.4.1.15096.3.2";
  /**
   * Time-Stamping Extended Key Usage OID
   */
  private static final String OID_id_kp_timeStamping =
    "1.3.6.1.5.5.7.3.8";

  private static final int TSA_NONCE_NUMBYTES = 8;
  private static final SecureRandom NONCE_RANDOM = new SecureRandom();
  private static final int TSA_REQ_VERSION = 1;	// RFC 3161
  private static final int TSA_RESPTSTINFO_POSMESSAGEIMP = 2; //Posicion messageImprint en TSTIinfo de TimeStampResp
  private static final int TSA_RESPTSTINFO_POSGENTIME = 4;	// Position of GenTime in TSTInfo
  private static final int TSA_RESPTSTINFO_POSNONCE = 5;	// Position of Nonce in TSTInfo

  private String tsaURL;

  private Date m_aGenTime;			// precision as returned from TSA

  private X509Certificate m_aTSACertificate;	// TSA certificate;

  private String tsaPolicy; //Configured TSA Policy

  /**
   * Creates a TSAClient to invoke to the default configured TSA service.
   */
  public TSAClient() throws ISMSystemException
  {
    this(ISMPreferences.getInstance());
  }

  /**
   * Creates a TSAClient to invoke to the TSA service configured in the given preferences.
   */
  public TSAClient(ISMPreferences prefs) throws ISMSystemException
  {

    m_aGenTime = null;
    m_aTSACertificate = null;
    this.tsaPolicy = null;
    // The URL is not checked here; a bad value surfaces on the first generateTimeStamp() as
    // SYSTEM.IOEXCEPTION, because MalformedURLException is an IOException.
    this.tsaURL = prefs
      .getStringProperty("core.TSAUrl");

  }

  /**
   * Creates a TSAClient to invoke to the given TSA service.
   */
  public TSAClient(String url)
  {

    m_aGenTime = null;
    m_aTSACertificate = null;
    this.tsaPolicy = null;
    this.tsaURL = url;
  }

  /**
   * Creates and initialices a TSAClient given a {@link TimeStampToken}
   * @param aTimeStampToken the time stamp token to parse.
   * @throws ISMSystemException if an exception occurs when parsing the timestamp token.
   */
  public TSAClient(TimeStampToken aTimeStampToken) throws ISMSystemException
  {

    m_aGenTime = null;
    m_aTSACertificate = null;
    this.tsaPolicy = null;
    // The token is read as given; there is no request to compare it with.
    this.getValuesFromTimeStampToken(aTimeStampToken, null);
  }

  /**
   * Creates and initialices a TSAClient given a TimeStamp token in a byte array.
   * @param abTimeStamp the byte array with the time stamp token.
   * @throws ISMSystemException if an exception occurs when parsing the timestamp token.
   */
  public TSAClient(byte[] abTimeStamp) throws ISMSystemException
  {

    m_aGenTime = null;
    m_aTSACertificate = null;
    this.tsaPolicy = null;
    try
    {
      // Any failure, including malformed bytes, is reported as SYSTEM.UNSPECIFIC_ERROR.
      TimeStampToken aTimeStampToken = TSAClient.parseTimeStamp(abTimeStamp);
      this.getValuesFromTimeStampToken(aTimeStampToken, null);
    } catch (Exception aEx)
    {
      throw new ISMSystemException("SYSTEM.UNSPECIFIC_ERROR", aEx, null);
    }	
  }

  /**
   * Retrieves a {@link TimeStampToken} object from the given byte array
   * @param abTimeStamp the array with the timestamp token.
   * @return the TimeStampToken object containing the token data.
   * @throws IOException if an I/O exception occurs processing the byte array. 
   * @throws TSPException if a TSP (timestamp) exception occurs processing the byte array.
   */
  public static TimeStampToken parseTimeStamp(byte[] abTimeStamp) throws IOException, TSPException
  {

    // The input must be the DER-encoded token (a CMS ContentInfo), not a whole TimeStampResp with
    // its status wrapper.
    ASN1InputStream aASN1In = new ASN1InputStream(
      new ByteArrayInputStream(abTimeStamp));

    ASN1Primitive aObj = aASN1In.readObject();
    ContentInfo aContentInfo = ContentInfo.getInstance(aObj);
    TimeStampToken aTimeStampToken = new TimeStampToken(aContentInfo);
    return aTimeStampToken;

  }

  /**
   * Sets the TSA policy
   */
  public void setTSAPolicy(String tsaPolicy)
  {
    // Null removes the policy, so later requests carry none and the TSA picks its default.
    this.tsaPolicy = tsaPolicy;
  }

  /**
   * This method will invoke TSA service to obtain the time stamp for the given digest.
   * The TSA service URL is the one this client was created with.
   * 
   * @param digest the digest for which we want to obtain a time stamp.
   * @return TimeStampToken the generated time stamp token.
   * @throws ISMSystemException if return code of generated response is not valid or some
   * I/O error occurs.
   */
  public TimeStampToken generateTimeStamp(byte[] digest) throws ISMSystemException
  {

    try
    {
      TimeStampRequest request = createRequest(digest);

      byte response[] = sendRequest(request);

      TimeStampResponse timeStampResponse = new TimeStampResponse(response);

      return parseResponse(timeStampResponse, request, digest);
    } catch (IOException ex)
    {
      throw new ISMSystemException("SYSTEM.IOEXCEPTION", ex, null);
    } catch (TSPException ex)
    {
      throw new ISMSystemException("SYSTEM.TSAFAILURE_UNKNOWNERROR", ex, null);
    } catch (IllegalArgumentException ex)
    {
      throw new ISMSystemException("SYSTEM.TSAFAILURE_UNKNOWNERROR", ex, null);
    }

  }

  /**
   * Returns the generation time of the last time stamp obtained.
   * 
   * @return a Date object with the date obtained from TSA service. 
   */
  public Date getDate()
  {
    return m_aGenTime;
  }

  /**
   * Returns the Authority Certificate of the last time stamp obtained.
   * 
   * @return the TSA certificate, or null if none was found. 
   */
  public X509Certificate getTSACertificate()
  {
    return m_aTSACertificate;
  }

  /**
   * Creates a TimeStampRequest
   * 
   * @param abHash the digest to be stamped.
   * @return the created TimeStampRequest.
   * @throws ISMSystemException
   */
  private TimeStampRequest createRequest(byte[] abHash) throws ISMSystemException
  {

    TimeStampRequestGenerator tsrGenerator = new TimeStampRequestGenerator();

    // 64 random bits (8 bytes * 8), always non-negative, so 0 <= nonce < 2^64; a fresh value per
    // request ties the response to this request.
    BigInteger nonce = new BigInteger(TSA_NONCE_NUMBYTES * 8, NONCE_RANDOM);

    // The token must carry the TSA certificate, since getValuesFromTimeStampToken looks for it
    // among the token's certificates; when the TSA sends none, getTSACertificate() stays null.
    tsrGenerator.setCertReq(true);
    if (tsaPolicy != null)
    {
      tsrGenerator.setReqPolicy(tsaPolicy);
    }
    // The imprint is labelled SHA-256, so callers must pass a SHA-256 digest (32 bytes) of the
    // data, not the data itself.
    TimeStampRequest tsRequest =
      tsrGenerator.generate(TSPAlgorithms.SHA256, abHash, nonce);

    return tsRequest;
  }

  /**
   * Send the TimeStamp request to the TSA service 
   * and obtaing a byte array with de HTTP response.
   * 
   * @param tsRequest the TSAreuqest with the digest to stamp.
   * @return a byte array with the time stamp token response
   * @throws ISMSystemException if some I/O exception occurs or the return code of the 
   * TSA HTTP not is 200.
   */
  private byte[] sendRequest(TimeStampRequest tsRequest)
    throws ISMSystemException
  {
    try
    {
      byte[] requestData = tsRequest.getEncoded();

      URL serverURL = new URL(this.tsaURL);
      // The proxy session must be opened before openConnection() so that this connection can use
      // it.
      this.proxyLogin();

      HttpURLConnection aConn = (HttpURLConnection) serverURL.openConnection();

      aConn.setRequestProperty("Host", serverURL.getHost());
      aConn.setRequestProperty("Content-Type", "application/timestamp-query");
      aConn.setRequestProperty(
        "Content-Length", Integer.toString(requestData.length));
      aConn.setRequestMethod("POST");
      aConn.setAllowUserInteraction(false);
      aConn.setDoOutput(true);
      aConn.setDoInput(true);

      // Request headers and method must be set before connect(); changing them afterwards throws
      // IllegalStateException.
      aConn.connect();

      OutputStream aOut = aConn.getOutputStream();

      try
      {
        aOut.write(requestData);
      } finally
      {
        aOut.close();
      }

      // Reading the response code completes the exchange, so the request body must be fully
      // written before this call.
      int httpStatus = aConn.getResponseCode();
      if (httpStatus != HttpURLConnection.HTTP_OK)
      {
        // The HTTP status is passed as the message parameter, for example "500".
        aConn.disconnect();
        throw new ISMSystemException(
          "SYSTEM.TSAFAILURE_UNKNOWNERROR",
          null,
          Integer.toString(httpStatus));
      }

      InputStream aIn = aConn.getInputStream();

      // -1 when the server sends no Content-Length; readResponseData accepts that.
      int iRespLen = aConn.getContentLength();
      byte[] byteArray;
      try
      {
        byteArray = readResponseData(aIn, iRespLen);
      } finally
      {
        aIn.close();
      }
      return byteArray;
    } catch (IOException ex)
    {
      throw new ISMSystemException("SYSTEM.IOEXCEPTION", ex, null);
    }
  }

  /**
   * Obtains the byte array response from the HTTP connection.
   * 
   * @param in InputStream from HTTP connection response.
   * @param length The estimated length of HTTP response.
   * @return byte array with response data.
   * @throws IOException If an I/O error occurs.
   */
  private byte[] readResponseData(InputStream in, int length) throws IOException
  {
    ByteArrayOutputStream aResp = null;
    // The length is only an initial capacity; the loop reads until end of stream in either case,
    // so a wrong header neither truncates nor overruns.
    if (length < 0)
    {// unknown length
      aResp = new ByteArrayOutputStream();
    } else
    {
      aResp = new ByteArrayOutputStream(length);
    }

    int iData;
    while ((iData = in.read()) >= 0)
    {
      aResp.write(iData);
    }
    return aResp.toByteArray();
  }

  /**
   * Obtaing tha TimeStampToken from thr HTTP response.
   * 
   * @param response the TimeStampResponse from TSA HTTP.
   * @param request the TimeStampRequest sent to TSA HTTP
   * @param digest the original digest.
   * @return the generated TimeStampToken.
   * @throws ISMSystemException if error in status reported by TSA response.
   * 
   */
  private TimeStampToken parseResponse(
    TimeStampResponse response,
    TimeStampRequest request,
    byte[] digest)
    throws ISMSystemException
  {

    int status = response.getStatus();
    // Both granted and granted-with-modifications are accepted; every other status throws before
    // validation.
    if ((status != STATUS_GRANTED) && (status != STATUS_GRANTEDWITHMODS))
    {
      if (response.getFailInfo() != null)
      {
        // The failure info is preferred when present; the status code is used only when the TSA
        // sent none.
        throwFailureInfo(failureCode(response.getFailInfo().intValue()));
      } else
      {
        throwErrorFromStatus(status);
      }
    }

    try
    {
      // Checks nonce, message imprint, policy and certificate against the request
      response.validate(request);
    } catch (TSPException ex)
    {
      throw new ISMSystemException("SYSTEM.TSAFAILURE_UNKNOWNERROR", ex, null);
    }

    TimeStampToken timeStampToken = response.getTimeStampToken();

    // Fields are set only after status and validate() pass, so getDate() and getTSACertificate()
    // never reflect a response that fails those checks.
    getValuesFromTimeStampToken(timeStampToken, request);

    try
    {
      // The token must be signed with its TSA certificate, and that certificate issued by a CA of
      // the trust store
      timeStampToken.validate(m_aTSACertificate, "BC");
      CertificateSetWithValidation.getInstance().searchCAAndVerify(
        PrincipalUtil.getIssuerX509Principal(m_aTSACertificate), m_aTSACertificate.getTBSCertificate(),
        m_aTSACertificate.getSignature(), m_aTSACertificate.getSigAlgName());
    } catch (Exception ex)
    {
      throw new ISMSystemException("SYSTEM.TSAFAILURE_UNKNOWNERROR", ex, null);
    }

    return timeStampToken;
  }

  /**
   * Obtain relelevant data from TimeStampToken
   * 
   * @param timeStampToken the generated TST.
   * @param request original TimeStampRequest request.
   * @throws ISMSystemException if some exception occurs.
   */
  private void getValuesFromTimeStampToken(
    TimeStampToken timeStampToken,
    TimeStampRequest request)
    throws ISMSystemException
  {

    try
    {
      // Gets text format info from the generated encoded ASN.1 structure
      TimeStampTokenInfo timeStampInfo = timeStampToken.getTimeStampInfo();

      m_aGenTime = timeStampInfo.getGenTime();

      // Needs the BouncyCastle provider registered as "BC"; otherwise the exception is wrapped
      // below as SYSTEM.UNSPECIFIC_ERROR.
      CertStore aTSAMCertStore =
        timeStampToken.getCertificatesAndCRLs("Collection", "BC");
      // A null selector returns every certificate in the token.
      Collection aTSAMCertificates =
        (Collection) aTSAMCertStore.getCertificates(null);

      // The TSA certificate is the first one with the time-stamping extended key usage
      m_aTSACertificate = null;
      for (Iterator iterator = aTSAMCertificates.iterator(); iterator.hasNext();)
      {
        Object object = iterator.next();
        CertificateWrapper aCertW =
          new CertificateWrapper((X509Certificate) object);
        X509Certificate aCert = aCertW.getCertificate();
        try
        {
          // A certificate whose extended key usage cannot be read is skipped rather than failing
          // the whole parse.
          List aList = aCert.getExtendedKeyUsage();
          if ((aList != null) && aList.contains(
            TSAClient.OID_id_kp_timeStamping))
          {
            m_aTSACertificate = aCert;
            break;
          }
        } catch (Exception ignore)
        {
          continue;
        }
      }

    } catch (Exception aEx)
    {
      throw new ISMSystemException(
        "SYSTEM.UNSPECIFIC_ERROR",
        aEx,
        "TSAClient.parseTimeStampToken");
    }

  }

  /**
   * Checks the received Nonce
   */
  private void checkNonce(ASN1Sequence aTSTInfo, TimeStampReq aReq)
    throws ISMSystemException
  {

    int iNoncePos = TSA_RESPTSTINFO_POSNONCE;
    // The nonce is read by position in the TSTInfo sequence, so the response layout must match
    // TSA_RESPTSTINFO_POSNONCE; values are compared numerically.
    DERInteger aNonce = DERInteger.getInstance(aTSTInfo.getObjectAt(iNoncePos));
    DERInteger aReqNonce = aReq.getNonce();
    if (aNonce.getValue().compareTo(aReqNonce.getValue()) != 0)
    { //Se compara el DerInteger
      throw new ISMSystemException("SYSTEM.TSARESPONSE_WRONGNONCE", null, null);
    }

  }

  /**
   * Proxy login on request
   */
  private void proxyLogin() throws ISMSystemException
  {
    // Nos hacemos login del proxy
    ProxySession aProxySession = ProxySession.getInstance();
    if (aProxySession.isProxyActive())
    {
      aProxySession.open();
    }
  }

  /**
   * Throws exception based on failure info
   * @throws ISMSystemException
   */
  private void throwFailureInfo(int iFailure) throws ISMSystemException
  {
    // Any code not listed below keeps this first key, so unknown failures still throw.
    String aMessageKey = "SYSTEM.TSAFAILURE_BADALG";
    // Buscamos la clave de mensaje que corresponde al codigo de fallo
    if (iFailure == TSAClient.FAILURE_BADALG)
      aMessageKey = "SYSTEM.TSAFAILURE_BADALG";
    else if (iFailure == TSAClient.FAILURE_BADREQUEST)
      aMessageKey = "SYSTEM.TSAFAILURE_BADREQUEST";
    else if (iFailure == TSAClient.FAILURE_BADDATAFORMAT)
      aMessageKey = "SYSTEM.TSAFAILURE_BADDATAFORMAT";
    else if (iFailure == TSAClient.FAILURE_TIMENOTAVAILABLE)
      aMessageKey = "SYSTEM.TSAFAILURE_TIMENOTAVAILABLE";
    else if (iFailure == TSAClient.FAILURE_UNACCEPTEDPOLICY)
      aMessageKey = "SYSTEM.TSAFAILURE_UNACCEPTEDPOLICY";
    else if (iFailure == TSAClient.FAILURE_UNACCEPTEDEXTENSION)
      aMessageKey = "SYSTEM.TSAFAILURE_UNACCEPTEDEXTENSION";
    else if (iFailure == TSAClient.FAILURE_ADDINFONOTAVAILABLE)
      aMessageKey = "SYSTEM.TSAFAILURE_ADDINFONOTAVAILABLE";
    else if (iFailure == TSAClient.FAILURE_SYSTEMFAILURE)
      aMessageKey = "SYSTEM.TSAFAILURE_SYSTEMFAILURE";

    throw new ISMSystemException(aMessageKey, null, null);
  }

  /**
   * Maps the failure info bit mask to the failure code of the first listed bit set
   */
  private static int failureCode(int iMask)
  {
    if ((iMask & PKIFailureInfo.badAlg) != 0)
      return FAILURE_BADALG;
    if ((iMask & PKIFailureInfo.badRequest) != 0)
      return FAILURE_BADREQUEST;
    if ((iMask & PKIFailureInfo.badDataFormat) != 0)
      return FAILURE_BADDATAFORMAT;
    if ((iMask & PKIFailureInfo.timeNotAvailable) != 0)
      return FAILURE_TIMENOTAVAILABLE;
    if ((iMask & PKIFailureInfo.unacceptedPolicy) != 0)
      return FAILURE_UNACCEPTEDPOLICY;
    if ((iMask & PKIFailureInfo.unacceptedExtension) != 0)
      return FAILURE_UNACCEPTEDEXTENSION;
    if ((iMask & PKIFailureInfo.addInfoNotAvailable) != 0)
      return FAILURE_ADDINFONOTAVAILABLE;
    if ((iMask & PKIFailureInfo.systemFailure) != 0)
      return FAILURE_SYSTEMFAILURE;
    return -1;
  }

  /**
   * Converts the error status of TSA response into a ISMSystemException.
   * @param status the TSA response value.
   * @throws ISMSystemException always, with a generic TSP message key.
   */
  private void throwErrorFromStatus(int status) throws ISMSystemException
  {
    String aMessageKey = "SYSTEM.TSP_EXCEPTION";
    switch (status)
    {
    }

    throw new ISMSystemException(aMessageKey, null, null);
  }

}
