/*
 * Static helpers that request a free activation or a demo license from the backend, each creating
 * its own Client through ClientFactory. generate posts one activation for the given name and email
 * with "es" as the language. downloadDemoLicense asks for a demo license for this machine and
 * returns the saved filename, which main prints.
 */
package es.evsabex.ism.backendclient;

import es.evsabex.ism.core.general.ISMException;
import es.evsabex.restclient.ClientException;
import es.evsabex.restclient.HttpStatusException;

import java.io.IOException;
import java.util.Dictionary;
import java.util.List;

/**
 * Generate free activation and demo licenses
 */
public class FreeActivation {

    /**
     * Sent as the packages field of the activation request.
     */
    private static final int ID_CLICKSIGN_FREE = 3;

    /**
     * Requests a free activation
     *
     * @param name
     * @param email
     * @throws ISMException
     * @throws IOException
     * @throws HttpStatusException
     */
    public static void generate(String name, String email) throws ISMException, IOException, HttpStatusException {
        FreeActivation program = new FreeActivation();

        String language = "es";
        Client client = ClientFactory.createClient();
        program.generateActivation(client, name, email, language);
    }

    public static String downloadDemoLicense() throws ISMException, HttpStatusException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        Client client = ClientFactory.createClient();
        return client.generateDemoLicense();
    }

    private String generateActivation(Client client, String name, String email, String language) throws ClientException, IOException, HttpStatusException {
        // Requests zero months, package ID_CLICKSIGN_FREE and one unit.
        List<Dictionary<String, String>> activations = client.postActivation(0, ID_CLICKSIGN_FREE, 1, language, name, email);

        // Only the first activation is used
        Dictionary<String, String> firstActivation = activations.get(0);
        // The code is the license value up to its first dot, so "abc.lic" gives "abc"; a value
        // without a dot is returned whole.
        String code = firstActivation.get("license").split("\\.")[0];
        return code;
    }

    public static void main(String[] args) {
        try {
            String filename = downloadDemoLicense();
            System.out.println("License file generated: " + filename);
        } catch (Throwable e) {
            // Any failure, including errors, only prints its message to standard error.
            System.err.println(e.getMessage());
        }
    }
}
