package es.evsabex.ism.manufacturer;

import es.evsabex.ism.manufacturer.evsabex.Evsabex;

/**
 * if a OEM environment is present, provides a OEM manufacturer control
 */
public class OEM extends Evsabex {
}
