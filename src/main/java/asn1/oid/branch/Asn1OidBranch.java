/*
 * Creates oid extended by branch and returns the interned instance; for example, 1.2.3 plus "4"
 * gives 1.2.3.4.
 */
package asn1.oid.branch;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class Asn1OidBranch {
	public static ASN1ObjectIdentifier appendBranch(ASN1ObjectIdentifier oid, String branch) {
		return oid.branch(branch).intern();
	}
}
