package es.evsabex.ism.sig.formats;

import org.w3c.dom.Element;

/**
 * Registers elements so that same-document references ("#id") resolve to them.
 */
public class IdResolver
{
    /**
     * Marks the Id (or id) attribute of element as an XML ID, so that the XML signature
     * dereferencer finds the element by its value.
     * @param element the referenced element
     * @param id the identifier it is referenced by
     */
    public static void registerElementById(Element element, String id)
    {
        if (element.hasAttributeNS(null, "Id"))
            element.setIdAttributeNS(null, "Id", true);
        else if (element.hasAttributeNS(null, "id"))
            element.setIdAttributeNS(null, "id", true);
    }
}
