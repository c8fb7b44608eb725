/*
 * Empty public class with no fields or methods, usable only as a type.
 */
package it.resis.elios4you.framework.comm.modbus;

public class Variable
{
}
