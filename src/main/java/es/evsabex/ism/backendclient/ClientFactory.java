/*
 * Builds a Client from the manufacturer's backend account and the optional backend.Server
 * preference, using the default server when that preference is unset.
 */
package es.evsabex.ism.backendclient;

import es.evsabex.ism.core.config.ISMPreferences;
import es.evsabex.ism.core.config.SetupUtils;
import es.evsabex.ism.core.general.ISMException;
import es.evsabex.ism.manufacturer.Manufacturer;
import es.evsabex.ism.manufacturer.ManufacturerFactory;

public class ClientFactory {
    /**
     * Creates a new client with the manufacturer's backend account.
     * The configured backend host is used when present.
     */
    public static Client createClient() throws ISMException {
        // Load keys and create client
        Manufacturer manufacturer = ManufacturerFactory.getInstance();
        // Index 0 holds the access key and index 1 the stored form of the secret, which
        // SetupUtils.decipher turns into the password.
        String[] accesskeys = manufacturer.getBackendAccount();
        String accesskey = accesskeys[0];
        String secretKey;
        try {
            secretKey = SetupUtils.decipher(accesskeys[1]);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed decipher is printed and does not stop client creation; the client is still
            // built, using this fallback secret.
            secretKey = "";
        }

        ISMPreferences prefs = ISMPreferences.getInstance();
        String host = prefs.getStringProperty("backend.Server");
        Client client;
        if (host != null) {
            client = new Client(host, accesskey, secretKey);
        } else {
            client = new Client(accesskey, secretKey);
        }
        return client;
    }
}
