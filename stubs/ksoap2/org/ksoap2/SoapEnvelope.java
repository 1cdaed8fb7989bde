// Stands in for org.ksoap2.SoapEnvelope of the ksoap2 SOAP library (not in any registry): only what the client uses.
package org.ksoap2;

/**
 * SOAP 信封的版本常量
 */
public class SoapEnvelope {
	/** SOAP 1.1 */
	public static final int VER11 = 110;
}
