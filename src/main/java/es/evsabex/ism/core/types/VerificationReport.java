package es.evsabex.ism.core.types;

import es.evsabex.ism.core.general.XMLConstants;
import es.evsabex.ism.core.general.XMLConvertible;
import es.evsabex.ism.core.service.ISMServiceException;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A list of per-signer items plus optional signed content. It implements ListModel so it can back
 * a Swing list directly.
 */
public class VerificationReport implements ListModel, Iterable<IReportItem>,
		Serializable, XMLConvertible, XMLConstants {

	private static final long serialVersionUID = 1L;

	/** Line separator string, used to print information in lines */
	private final String s_aSeparator;

	private LinkedList<IReportItem> m_aItemList;
	private byte[] m_abSignedContent = null;

	private static final String STR_LINE_SEPARATOR = "line.separator";

	public VerificationReport(Node aVRNode) throws ISMServiceException {
		s_aSeparator = System.getProperty(STR_LINE_SEPARATOR);
		try {
			m_aItemList = new LinkedList<IReportItem>();
			// The list must exist before parseXML, which appends to it.
			parseXML(aVRNode);
		} catch (ParseException e) {
			throw new ISMServiceException(ISMServiceException.XML_PARSE_ERROR, e, null);
		}
	}

	public VerificationReport(IReportItem aVRItem) {
		s_aSeparator = System.getProperty(STR_LINE_SEPARATOR);
		m_aItemList = new LinkedList<IReportItem>();
		appendItem(aVRItem);
	}

	public VerificationReport(VerificationReport aVR) {
		s_aSeparator = System.getProperty(STR_LINE_SEPARATOR);
		m_aItemList = new LinkedList<IReportItem>();
		for (int i = 0; i < aVR.getSize(); i++) {
			// Each item is rebuilt as a new VerificationReportItem, but the signed content array
			// is shared with the source report.
			appendItem(new VerificationReportItem(aVR.getElementAt(i)));
		}
		m_abSignedContent = aVR.getSignedContent();
	}

	public VerificationReport() {
		s_aSeparator = System.getProperty(STR_LINE_SEPARATOR);
		m_aItemList = new LinkedList<IReportItem>();
	}

	/***
	 * Adds a new item to the list
	 * 
	 * @param aVRItem
	 *            to append
	 */
	public synchronized void appendItem(IReportItem aVRItem) {
		m_aItemList.addLast(aVRItem);
	}

	/***
	 * Sorts the items by the index they were built with (items without index count as 0), so
	 * items appended by parallel threads come back in document order
	 */
	public void sortReportList() {
		Collections.sort(m_aItemList, new Comparator<IReportItem>() {
			public int compare(IReportItem a, IReportItem b) {
				return indexOf(a) - indexOf(b);
			}
		});
	}

	private static int indexOf(IReportItem aItem) {
		Integer index = (aItem instanceof VerificationReportItem) ? ((VerificationReportItem) aItem).getIndex() : null;
		return (index != null) ? index.intValue() : 0;
	}

	/***
	 * Method to check whether all the items in the report have integrity
	 * and certificate validity
	 * 
	 * @return true whether all the signatures are correct, else false
	 */
	public boolean allSignaturesCorrect() {
		Iterator<IReportItem> aIterator = iterator();
		IReportItem aVRItem;
		boolean zNoProblem = true;
		while (aIterator.hasNext()) {
			aVRItem = aIterator.next();
			// && short-circuits, so after the first failing item the rest are not queried. An
			// empty report returns true.
			zNoProblem = zNoProblem && aVRItem.hasValidity();
			zNoProblem = zNoProblem && aVRItem.hasIntegrity();
		}
		return zNoProblem;
	}

	/***
	 * Transform this VerificationReport into a String containing the
	 * representation of all the items in the list.
	 * 
	 * @return String with the representation of this report.
	 */
	@Override
	public String toString() {
		Iterator<IReportItem> aIterator = iterator();
		IReportItem aVRItem;
		String aToString = "";
		while (aIterator.hasNext()) {
			aVRItem = aIterator.next();
			aToString += aVRItem.toString() + s_aSeparator;
		}
		return aToString;
	}

	/**
	 * Returns an iterator over the list of items
	 */
	public Iterator<IReportItem> iterator() {
		return m_aItemList.iterator();
	}

	/**
	 * Listeners are ignored, and no change events are ever fired.
	 */
	public void addListDataListener(ListDataListener aListener) {
		// No implementation needed
	}

	public IReportItem getElementAt(int index) {
		return m_aItemList.get(index);
	}

	public int getSize() {
		return m_aItemList.size();
	}

	public void removeListDataListener(ListDataListener aListener) {
		// No implementation needed
	}

	/**
	 * Expects the item nodes followed by one last child holding the signed content, which is the
	 * layout encodeXML writes. Every child except the last becomes an item.
	 */
	private void parseXML(Node aNode) throws ParseException {
		int ii, iNodeListLen;
		// Gestion de nodos 'hoja'
		NodeList aNodeList = aNode.getChildNodes();

		// añado todos los elementos de la lista salvo el ultimo
		iNodeListLen = aNodeList.getLength();
		for (ii = 0; ii < iNodeListLen - 1; ii++) {
			appendItem(new VerificationReportItem(aNodeList.item(ii)));
		}

		// el ultimo elemento contiene el contenido firmado
		// SIEMPRE contiene un nodo signedContent
		parseSignedContentXML(aNodeList.item(iNodeListLen - 1));
	}

	private void parseSignedContentXML(Node aNode) {
		m_abSignedContent = null;
		// If the name is not SignedContent (compared case-insensitively), or the element is empty,
		// the content stays null.
		if (aNode.getNodeName().equalsIgnoreCase("SignedContent")) {
			Node aSigContentNode = aNode.getFirstChild();
			if (aSigContentNode != null)
				m_abSignedContent = Base64.decode(aSigContentNode.getNodeValue());
		}
	}

	public String encodeXML() {
		StringBuffer aXMLReturn = new StringBuffer();
		boolean zCorrect;

		// encodeXML cada uno de los elementos que compone la lista
		zCorrect = allSignaturesCorrect();
		// The correct attribute is recomputed from the items on every encode rather than stored.
		aXMLReturn.append("<SignerList correct=\"" + zCorrect + "\">");
		Iterator<IReportItem> aIte = m_aItemList.iterator();
		while (aIte.hasNext()) {
			aXMLReturn.append(aIte.next().encodeXML());
		}

		// encodeXML el contenido firmado
		if (m_abSignedContent != null) {
			aXMLReturn.append("<SignedContent>");
			aXMLReturn.append(new String(Base64.encode(m_abSignedContent)));
			aXMLReturn.append("</SignedContent>");
		} else
			aXMLReturn.append("<SignedContent/>");

		aXMLReturn.append("</SignerList>");

		return aXMLReturn.toString();
	}

	public void setSignedContent(byte[] abData) {
		m_abSignedContent = abData;
	}

	public byte[] getSignedContent() {
		return m_abSignedContent;
	}

}
