package es.evsabex.ism.backendclient;

import java.util.Dictionary;

/**
 * One activation as the backend describes it: the fields of an "activation" node of the reply.
 */
public class ActivationItem {

    private final Dictionary<String, String> fields;

    public ActivationItem(Dictionary<String, String> fields) {
        this.fields = fields;
    }
}
