package es.evsabex.ism.sig.service;

import es.evsabex.ism.core.general.ISMException;

import java.util.Date;

public interface TimeStampingService {

	/**
	 * string names matching getCurrentTime and generateTimeStamp, kept as constants
	 */
	String NAME_GET_CURRENT_TIME = "getCurrentTime";

	String NAME_GENERATE_TIME_STAMP = "generateTimeStamp";

	Date getCurrentTime() throws ISMException;

	/**
	 * returns the time-stamp for the given data
	 * 
	 * @param data
	 * @return the time-stamp
	 * @throws ISMException
	 */
	byte[] generateTimeStamp(byte[] data) throws ISMException;

}
