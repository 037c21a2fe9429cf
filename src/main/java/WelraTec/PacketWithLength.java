/*
 * Serializes a packet, choosing length tag 193 for payloads of at most 255 bytes, else 209.
 */
package WelraTec;

class PacketWithLength extends BasePacket {
	public PacketWithLength() {
		setType(toByteValue(116L));
		setLengthTag(193);
	}

	@Override
	public byte[] toBytes() {
		setLengthTag(getPayload().length <= 255 ? 193 : 209);
		return super.toBytes();
	}
}
