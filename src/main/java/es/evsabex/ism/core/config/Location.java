/*
 * Pairs a resource's origin, classpath or file, with its URL and input stream.
 */
package es.evsabex.ism.core.config;

import java.io.InputStream;
import java.net.URL;

class Location
{
	enum LocationType {CLASSPATH, FILE};
	
	LocationType type;
	URL resource;
	InputStream stream;
	
	public Location (LocationType type, URL resource, InputStream stream)
	{
		this.type = type;
		this.resource = resource;
		this.stream = stream;
	}
}
