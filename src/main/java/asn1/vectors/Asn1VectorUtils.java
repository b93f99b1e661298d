/*
 * Wraps source as a DERSequence, appends it to target, and returns a new empty vector rather than
 * either argument.
 */
package asn1.vectors;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;

public final class Asn1VectorUtils {
	public static ASN1EncodableVector appendSequence(ASN1EncodableVector source, ASN1EncodableVector target) {
		target.add(new DERSequence(source));
		return new ASN1EncodableVector();
	}
}
