package es.evsabex.ism.core.types;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.Time;

/**
 * The wrapped date may be null when built from attributes without a usable signing-time value.
 * Callers of getUTCTimeString, toString and equals should check getDate() first.
 */
public class SigningTime implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Date in an object */
	private final Date m_aCreationDate;

	/** Calendar used to obtain the system's current time */
	private GregorianCalendar m_aCalendar;

	/** Format to use for UTC time formatting */
	public static final String UTC_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	/***
	 * Creates a new instance of SigningTime
	 */
	private SigningTime() {
		// The current instant is captured once, at construction. The time zone affects only the
		// calendar, not the Date value.
		m_aCalendar = new GregorianCalendar(TimeZone.getDefault());
		m_aCreationDate = m_aCalendar.getTime();
	}

	/***
	 * Creates a new instance of SigningTime from the provided Date object
	 * 
	 * @param aDate
	 *            - Date on which to base SigningTime object
	 */
	public SigningTime(Date aDate) {
		m_aCreationDate = aDate;
	}

	/***
	 * Constructor to initialize the object from a signers attributes
	 * 
	 * @param aAuthAttrs
	 *            - signer authenticated attributes
	 */
	public SigningTime(AttributeTable aAuthAttrs) {

		/* Parsing data from authenticated attributes */

		Date theDate = null;
		// Any failure here (no signing-time attribute, unexpected value type) leaves the date null
		// instead of throwing.
		try {
			// PKCS#9 signing time attribute
			DERObjectIdentifier oidSigTime = new DERObjectIdentifier("1.2.840.113549.1.9.5");
			Attribute aAttr = aAuthAttrs.get(oidSigTime);

			ASN1Set aAttrValues = aAttr.getAttrValues();

			// An attribute with zero or several values is treated as unusable, and the date stays
			// null.
			if (aAttrValues.size() == 1) {
				try {
					// The value is first read as a CMS Time. If that cast fails, it is retried as
					// a raw DERUTCTime.
					Time t = (Time) aAttrValues.getObjectAt(0);
					theDate = t.getDate();
				} catch (Exception e) {
					DERUTCTime t = (DERUTCTime) aAttrValues.getObjectAt(0);
					theDate = t.getDate();
				}
			}
		} catch (Exception e) {
			theDate = null;
		}
		m_aCreationDate = theDate;
	}

	/***
	 * Check the equality of this two objects
	 * 
	 * @param aTimeStamp
	 *            of the other object
	 * @return boolean true if the 2 objects are the same, else false
	 */
	public boolean equals(SigningTime aTimeStamp) {
		// This overloads rather than overrides Object.equals(Object), so collections and calls
		// through an Object reference still compare identity.
		return m_aCreationDate.equals(aTimeStamp.m_aCreationDate);
	}

	/**
	 * SigningTime factory, should be used to produce all SigningTime objects
	 * created from the system's time
	 * 
	 * @return - SigningTime object based on system date and time
	 */
	public static SigningTime getInstance() {

		/* Creating SigningTime object with base time of system's clock */
		return new SigningTime();
	}

	/**
	 * Returns the signing date
	 * 
	 * @return - signing date and time
	 */
	public Date getDate() {
		return m_aCreationDate;
	}

	/**
	 * Returns the UTC time representation of the SigningTime
	 * 
	 * @return - String representing UTC time
	 */
	public String getUTCTimeString() {
		String formattedDate;
		SimpleDateFormat sdf;

		/* Creating formatter based on predefined pattern */
		sdf = new SimpleDateFormat(UTC_TIME_FORMAT);

		/* Formatting date and storing it */
		formattedDate = sdf.format(m_aCreationDate);

		return formattedDate;
	}

	/***
	 * Represent the object as a string
	 * 
	 * @return String representation of the object
	 */
	@Override
	public String toString() {
		return m_aCreationDate.toString();
	}

}
