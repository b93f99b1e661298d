/*
 * Reads the octet string at a given index of an ASN.1 sequence and returns its bytes after passing
 * them through Arrays.clone.
 */
package asn1.sequence;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.Arrays;

public final class Asn1OctetBytes {
	public static byte[] extractBytes(ASN1Sequence sequence, int index) {
		byte[] bytes = ASN1OctetString.getInstance(sequence.getObjectAt(index)).getOctets();
		return Arrays.clone(bytes);
	}
}
