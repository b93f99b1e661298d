/*
 * Parses a dotted OID string such as "1.2.3" and returns the interned identifier.
 */
package asn1.oid.parse;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class Asn1OidParser {
	public static ASN1ObjectIdentifier parseOid(String oidString) {
		return new ASN1ObjectIdentifier(oidString).intern();
	}
}
