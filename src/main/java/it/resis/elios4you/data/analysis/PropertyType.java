/*
 * Key for looking up analysis properties, identified by an integer code.
 */
package it.resis.elios4you.data.analysis;

public interface PropertyType {

	int getCode();

}
