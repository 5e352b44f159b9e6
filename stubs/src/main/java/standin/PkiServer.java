/*
 * Stand-in for the TSA, the OCSP responder and the CRL distribution point: one small HTTP server on
 * 127.0.0.1 that answers with BouncyCastle from the files standin.TestPki wrote.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: java standin.PkiServer &lt;dir&gt; &lt;port&gt;, where &lt;dir&gt; holds the files of standin.TestPki.
 * Runs until killed. Answers:
 * POST /tsa (application/timestamp-query): an RFC 3161 reply signed with tsa.p12 (imprint algorithms
 * of TSPAlgorithms.ALLOWED, any policy; the default policy is 1.2.3.4.1);
 * POST /ocsp (application/ocsp-request) and GET /ocsp/&lt;base64 request&gt;: an OCSP response signed by
 * ca.p12, "good" for certificates of the CA, "revoked" for the serials in revoked.txt, "unknown"
 * for other issuers; a nonce in the request is echoed;
 * GET /crl: the CA's CRL (DER) listing the serials in revoked.txt.
 * revoked.txt is read again for each request; every listed serial counts as revoked (reason
 * keyCompromise) since the CA's notBefore.
 */
public class PkiServer {

    static final int MAX_REQUEST = 64 * 1024;

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("PkiServer listening on http://127.0.0.1:" + args[1]);
    }

    /** Starts the server on 127.0.0.1:port (one request at a time); stop it with HttpServer.stop. */
    public static HttpServer start(final File dir, int port) throws Exception {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
            Security.addProvider(new BouncyCastleProvider());
        KeyStore ca = load(new File(dir, "ca.p12"), "changeit");
        final PrivateKey caKey = (PrivateKey) ca.getKey("ca", "changeit".toCharArray());
        final X509Certificate caCert = (X509Certificate) ca.getCertificate("ca");
        final X509CertificateHolder caHolder = new JcaX509CertificateHolder(caCert);
        KeyStore tsa = load(new File(dir, "tsa.p12"), "changeit");
        PrivateKey tsaKey = (PrivateKey) tsa.getKey("tsa", "changeit".toCharArray());
        X509Certificate tsaCert = (X509Certificate) tsa.getCertificate("tsa");

        final DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
        final TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(digests.get(CertificateID.HASH_SHA1),
                new JcaSimpleSignerInfoGeneratorBuilder()
                .setProvider("BC").build("SHA256withRSA", tsaKey, tsaCert), new ASN1ObjectIdentifier("1.2.3.4.1"));
        tokenGen.addCertificates(new JcaCertStore(Arrays.asList(tsaCert, caCert)));
        final TimeStampResponseGenerator tsaGen = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/tsa", ex -> {
            try {
                TimeStampRequest req = new TimeStampRequest(read(ex));
                byte[] resp = tsaGen.generate(req, BigInteger.valueOf(System.currentTimeMillis()), new Date()).getEncoded();
                send(ex, 200, "application/timestamp-reply", resp);
            } catch (Exception e) {
                // A query that cannot be parsed gets HTTP 400 with plain text here, while an RFC
                // 3161 server answers with a TimeStampResp whose status is rejection (failInfo
                // badDataFormat).
                send(ex, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/ocsp", ex -> {
            try {
                String path = ex.getRequestURI().getRawPath();
                byte[] body = "GET".equals(ex.getRequestMethod()) && path.startsWith("/ocsp/")
                        ? Base64.getMimeDecoder().decode(URLDecoder.decode(path.substring(6), "UTF-8"))
                        : read(ex);
                OCSPReq req = new OCSPReq(body);
                Set<BigInteger> revoked = revoked(dir);
                BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(caHolder.getSubject()));
                for (Req r : req.getRequestList()) {
                    CertificateID id = r.getCertID();
                    CertificateStatus status = !id.matchesIssuer(caHolder, digests) ? new UnknownStatus()
                            : revoked.contains(id.getSerialNumber())
                                    ? new RevokedStatus(caCert.getNotBefore(), CRLReason.keyCompromise)
                                    : CertificateStatus.GOOD;
                    b.addResponse(id, status);
                }
                Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
                if (nonce != null)
                    b.setResponseExtensions(new Extensions(new Extension[] { nonce }));
                byte[] resp = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
                        b.build(signer(caKey), new X509CertificateHolder[] { caHolder }, new Date())).getEncoded();
                send(ex, 200, "application/ocsp-response", resp);
            } catch (Exception e) {
                // A request that cannot be parsed gets HTTP 400 with plain text here, while an RFC
                // 6960 responder answers with an OCSPResponse whose status is malformedRequest.
                send(ex, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/crl", ex -> {
            try {
                Date now = new Date();
                X509v2CRLBuilder b = new X509v2CRLBuilder(caHolder.getSubject(), now);
                b.setNextUpdate(new Date(now.getTime() + 86400000L));
                for (BigInteger serial : revoked(dir))
                    b.addCRLEntry(serial, caCert.getNotBefore(), CRLReason.keyCompromise);
                send(ex, 200, "application/pkix-crl", b.build(signer(caKey)).getEncoded());
            } catch (Exception e) {
                send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(key);
    }

    static KeyStore load(File f, String pw) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, pw.toCharArray());
        }
        return ks;
    }

    static Set<BigInteger> revoked(File dir) throws IOException {
        Set<BigInteger> serials = new HashSet<BigInteger>();
        File f = new File(dir, "revoked.txt");
        if (f.exists())
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.US_ASCII))
                if (!line.trim().isEmpty())
                    serials.add(new BigInteger(line.trim()));
        return serials;
    }

    /** Reads the request body, at most MAX_REQUEST bytes. */
    static byte[] read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
            if (out.size() > MAX_REQUEST)
                throw new IOException("request too large");
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
