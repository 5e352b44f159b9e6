/*
 * Command-line entry that generates and saves the license named by the first argument, then prints
 * the saved filename.
 */
package es.evsabex.ism.backendclient;

import es.evsabex.ism.core.general.ISMException;

public class GetLicense {

    /**
     * Command-line tool for getting a given license
     * 
     * @param args
     * @throws ISMException
     */
    public static void main(String[] args) throws ISMException {
        Client client = ClientFactory.createClient();
        try {
            String filename = client.generateLicense(args[0]);
            System.out.println("License file generated: " + filename);
        } catch (Exception e) {
            // Any exception, including a missing argument, prints this same message; an
            // ISMException from creating the client is not caught here.
            System.out.println("License file could not be generated due to an error obtaining System configuration");
        }
    }
}
