/*
 * Reads and writes one FlatBuffers table holding a treatment token: a weblab name, a treatment
 * number, an activation ID, session and customer IDs, a randomization byte and a trigger time.
 * Readers call getRootAsAmazonWeblabTreatmentToken on a buffer, and each accessor then finds its
 * field through the table's vtable, so fields that were never written read back as null or zero.
 * Writers build the strings first, then either call createAmazonWeblabTreatmentToken or put the
 * add methods between the start and end methods. The end method requires three of the string
 * fields, and the Vector class reads arrays of these tables out of an enclosing buffer.
 */
package com.amazon.weblab.assignment.flatbuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

public final class AmazonWeblabTreatmentToken extends Table {
  public static void ValidateVersion() { }
  public static AmazonWeblabTreatmentToken getRootAsAmazonWeblabTreatmentToken(ByteBuffer _bb) { return getRootAsAmazonWeblabTreatmentToken(_bb, new AmazonWeblabTreatmentToken()); }
  /**
   * Sets little-endian order on the caller's buffer, because FlatBuffers data is little-endian. It
   * then reads the 32-bit root offset stored at the current position and adds that position to get
   * the table's absolute start, reusing obj instead of allocating a new one.
   */
  public static AmazonWeblabTreatmentToken getRootAsAmazonWeblabTreatmentToken(ByteBuffer _bb, AmazonWeblabTreatmentToken obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public AmazonWeblabTreatmentToken __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Each accessor passes a vtable offset equal to 4 plus twice the field's slot, so weblabName is
   * slot 0 at offset 4 and triggerTime is slot 7 at offset 18; __offset returns 0 when the field
   * was not written, which becomes null here.
   */
  public String weblabName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * The byte-buffer forms expose the string's UTF-8 bytes, with an element size of 1, without
   * decoding them into a String.
   */
  public ByteBuffer weblabNameAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer weblabNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  /**
   * A missing scalar reads back as 0, the same value addTreatment declines to write, so a stored 0
   * and an absent field cannot be told apart.
   */
  public int treatment() { int o = __offset(6); return o != 0 ? bb.getInt(o + bb_pos) : 0; }
  public String activationId() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer activationIdAsByteBuffer() { return __vector_as_bytebuffer(8, 1); }
  public ByteBuffer activationIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 8, 1); }
  public String obfuscatedMarketplaceId() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer obfuscatedMarketplaceIdAsByteBuffer() { return __vector_as_bytebuffer(10, 1); }
  public ByteBuffer obfuscatedMarketplaceIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 10, 1); }
  /**
   * customerId is slot 5 (offset 14) and sessionId is slot 4 (offset 12), matching addCustomerId
   * and addSessionId, even though the accessors are listed in the other order.
   */
  public String customerId() { int o = __offset(14); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer customerIdAsByteBuffer() { return __vector_as_bytebuffer(14, 1); }
  public ByteBuffer customerIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 14, 1); }
  public String sessionId() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer sessionIdAsByteBuffer() { return __vector_as_bytebuffer(12, 1); }
  public ByteBuffer sessionIdInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 12, 1); }
  public byte randomizationType() { int o = __offset(16); return o != 0 ? bb.get(o + bb_pos) : 0; }
  public long triggerTime() { int o = __offset(18); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }

  /**
   * Fields are added largest first (the 8-byte time, then the 4-byte offsets and the int, then the
   * single byte), so the builder needs little alignment padding, and the order of the add calls
   * does not change the slot numbers. The offset arguments must come from strings already built in
   * the same builder, because a table cannot be started while another object is still being built.
   */
  public static int createAmazonWeblabTreatmentToken(FlatBufferBuilder builder,
      int weblabNameOffset,
      int treatment,
      int activationIdOffset,
      int obfuscatedMarketplaceIdOffset,
      int sessionIdOffset,
      int customerIdOffset,
      byte randomizationType,
      long triggerTime) {
    builder.startTable(8);
    AmazonWeblabTreatmentToken.addTriggerTime(builder, triggerTime);
    AmazonWeblabTreatmentToken.addCustomerId(builder, customerIdOffset);
    AmazonWeblabTreatmentToken.addSessionId(builder, sessionIdOffset);
    AmazonWeblabTreatmentToken.addObfuscatedMarketplaceId(builder, obfuscatedMarketplaceIdOffset);
    AmazonWeblabTreatmentToken.addActivationId(builder, activationIdOffset);
    AmazonWeblabTreatmentToken.addTreatment(builder, treatment);
    AmazonWeblabTreatmentToken.addWeblabName(builder, weblabNameOffset);
    AmazonWeblabTreatmentToken.addRandomizationType(builder, randomizationType);
    return AmazonWeblabTreatmentToken.endAmazonWeblabTreatmentToken(builder);
  }

  public static void startAmazonWeblabTreatmentToken(FlatBufferBuilder builder) { builder.startTable(8); }
  public static void addWeblabName(FlatBufferBuilder builder, int weblabNameOffset) { builder.addOffset(0, weblabNameOffset, 0); }
  public static void addTreatment(FlatBufferBuilder builder, int treatment) {
    // slot 1 is only written when it differs from the default 0
    if (treatment != 0) {
      // Aligns for a 4-byte int, moves the write position down by 4 because the builder fills its
      // buffer from the end toward the front, and stores the value there; slot(1) then records
      // that position so endTable can write the vtable entry.
      builder.addInt(1, treatment, 0);
    }
  }
  public static void addActivationId(FlatBufferBuilder builder, int activationIdOffset) { builder.addOffset(2, activationIdOffset, 0); }
  public static void addObfuscatedMarketplaceId(FlatBufferBuilder builder, int obfuscatedMarketplaceIdOffset) { builder.addOffset(3, obfuscatedMarketplaceIdOffset, 0); }
  public static void addSessionId(FlatBufferBuilder builder, int sessionIdOffset) { builder.addOffset(4, sessionIdOffset, 0); }
  public static void addCustomerId(FlatBufferBuilder builder, int customerIdOffset) { builder.addOffset(5, customerIdOffset, 0); }
  public static void addRandomizationType(FlatBufferBuilder builder, byte randomizationType) { builder.addByte(6, randomizationType, 0); }
  public static void addTriggerTime(FlatBufferBuilder builder, long triggerTime) { builder.addLong(7, triggerTime, 0L); }
  /**
   * endTable writes the vtable and returns the table offset; each required call checks that the
   * field at the given vtable offset was set and fails if it was not, so weblabName, activationId
   * and the field at offset 10 must all have been added.
   */
  public static int endAmazonWeblabTreatmentToken(FlatBufferBuilder builder) {
    int o = builder.endTable();
    builder.required(o, 4);  // weblabName
    builder.required(o, 8);  // activationId
    builder.required(o, 10);  // obfuscatedMarketplaceId
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public AmazonWeblabTreatmentToken get(int j) { return get(new AmazonWeblabTreatmentToken(), j); }
    /**
     * __element gives the position of entry j, and __indirect follows the relative offset stored
     * there to reach the table itself; obj is reassigned each time, so a caller can reuse one
     * instance across a loop.
     */
    public AmazonWeblabTreatmentToken get(AmazonWeblabTreatmentToken obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
