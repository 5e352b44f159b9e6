/*
 * Annotation kept at runtime so reflection can read the feature name.
 */
package es.evsabex.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NeedLicense 
{
	public String feature();
}
