/*
 * Appends the sequence's element count to sb and returns sb's full text, so "n=" plus a
 * three-element sequence yields "n=3".
 */
package asn1.sequence;

import org.bouncycastle.asn1.ASN1Sequence;

public final class Asn1SequenceSize {
	public static String appendSize(ASN1Sequence sequence, StringBuilder sb) {
		sb.append(sequence.size());
		return sb.toString();
	}
}
