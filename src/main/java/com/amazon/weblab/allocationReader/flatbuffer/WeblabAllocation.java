/*
 * Reads and builds a little-endian table with five slots: a one-byte assignment identifier, a
 * byte-vector token, a vector of 16-bit values, a one-byte fixed treatment and a 16-bit exposure
 * level. Reading follows the same root and slot lookup as AllocationFile. Every field reads as 0
 * when absent except exposureLevel, whose absent value is -1, and the builder leaves out a -1
 * exposure level to match.
 */
package com.amazon.weblab.allocationReader.flatbuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.ByteVector;
import com.google.flatbuffers.Table;
import com.google.flatbuffers.ShortVector;
import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.FlatBufferBuilder;

@SuppressWarnings("unused")
public final class WeblabAllocation extends Table {

  public static void ValidateVersion() {
  }

  public static WeblabAllocation getRootAsWeblabAllocation(ByteBuffer _bb) {
    return getRootAsWeblabAllocation(_bb, new WeblabAllocation());
  }

  public static WeblabAllocation getRootAsWeblabAllocation(ByteBuffer _bb, WeblabAllocation obj) {
    _bb.order(ByteOrder.LITTLE_ENDIAN);
    return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb));
  }

  public void __init(int _i, ByteBuffer _bb) {
    __reset(_i, _bb);
  }

  public WeblabAllocation __assign(int _i, ByteBuffer _bb) {
    __init(_i, _bb);
    return this;
  }

  public int assignmentIdentifier() {
    int o = __offset(4);
    return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0;
  }

  /**
   * Unlike the other byte fields in these tables, the token is returned signed with no 0xFF mask,
   * so a stored 0xFF reads as -1.
   */
  public byte randomizationToken(int j) {
    int o = __offset(6);
    return o != 0 ? bb.get(__vector(o) + j * 1) : 0;
  }

  public int randomizationTokenLength() {
    int o = __offset(6);
    return o != 0 ? __vector_len(o) : 0;
  }

  public ByteVector randomizationTokenVector() {
    return randomizationTokenVector(new ByteVector());
  }

  public ByteVector randomizationTokenVector(ByteVector obj) {
    int o = __offset(6);
    if (o != 0) {
      obj.__assign(__vector(o), bb);
      return obj;
    }
    return null;
  }

  public ByteBuffer randomizationTokenAsByteBuffer() {
    return __vector_as_bytebuffer(6, 1);
  }

  public ByteBuffer randomizationTokenInByteBuffer(ByteBuffer _bb) {
    return __vector_in_bytebuffer(_bb, 6, 1);
  }

  /**
   * Elements are 2-byte signed shorts, so element j starts j * 2 bytes in (j = 5 gives 10); j is
   * not checked against treatmentAllocationsLength().
   */
  public short treatmentAllocations(int j) {
    int o = __offset(8);
    return o != 0 ? bb.getShort(__vector(o) + j * 2) : 0;
  }

  public int treatmentAllocationsLength() {
    int o = __offset(8);
    return o != 0 ? __vector_len(o) : 0;
  }

  public ShortVector treatmentAllocationsVector() {
    return treatmentAllocationsVector(new ShortVector());
  }

  public ShortVector treatmentAllocationsVector(ShortVector obj) {
    int o = __offset(8);
    if (o != 0) {
      obj.__assign(__vector(o), bb);
      return obj;
    }
    return null;
  }

  public ByteBuffer treatmentAllocationsAsByteBuffer() {
    return __vector_as_bytebuffer(8, 2);
  }

  public ByteBuffer treatmentAllocationsInByteBuffer(ByteBuffer _bb) {
    return __vector_in_bytebuffer(_bb, 8, 2);
  }

  /**
   * Masked to 0 to 255 like assignmentIdentifier; an absent field reads as 0.
   */
  public int fixedTreatment() {
    int o = __offset(10);
    return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0;
  }

  /**
   * An absent field yields -1 rather than 0, so a stored -1 and an omitted field read the same,
   * which is why addExposureLevel can skip writing -1.
   */
  public short exposureLevel() {
    int o = __offset(12);
    return o != 0 ? bb.getShort(o + bb_pos) : (short)-1;
  }

  /**
   * Adds the two 4-byte offsets first, then the 2-byte exposure level, then the two single bytes:
   * widest first, not slot order. A -1 exposure level adds nothing, so slot 4 is then absent and
   * reads back as -1. The 5 matches slots 0 to 4.
   */
  public static int createWeblabAllocation(FlatBufferBuilder builder,
      int assignment_identifier,
      int randomization_tokenOffset,
      int treatment_allocationsOffset,
      int fixed_treatment,
      short exposure_level) {
    builder.startTable(5);
    WeblabAllocation.addTreatmentAllocations(builder, treatment_allocationsOffset);
    WeblabAllocation.addRandomizationToken(builder, randomization_tokenOffset);
    WeblabAllocation.addExposureLevel(builder, exposure_level);
    WeblabAllocation.addFixedTreatment(builder, fixed_treatment);
    WeblabAllocation.addAssignmentIdentifier(builder, assignment_identifier);
    return WeblabAllocation.endWeblabAllocation(builder);
  }

  public static void startWeblabAllocation(FlatBufferBuilder builder) {
    builder.startTable(5);
  }

  public static void addAssignmentIdentifier(FlatBufferBuilder builder, int assignmentIdentifier) {
    builder.addByte(0, (byte) assignmentIdentifier, 0);
  }

  public static void addRandomizationToken(FlatBufferBuilder builder, int randomizationTokenOffset) {
    builder.addOffset(1, randomizationTokenOffset, 0);
  }

  public static int createRandomizationTokenVector(FlatBufferBuilder builder, byte[] data) {
    return builder.createByteVector(data);
  }

  public static int createRandomizationTokenVector(FlatBufferBuilder builder, ByteBuffer data) {
    return builder.createByteVector(data);
  }

  public static void startRandomizationTokenVector(FlatBufferBuilder builder, int numElems) {
    builder.startVector(1, numElems, 1);
  }

  public static void addTreatmentAllocations(FlatBufferBuilder builder, int treatmentAllocationsOffset) {
    builder.addOffset(2, treatmentAllocationsOffset, 0);
  }

  /**
   * Shorts are written from the last index down so data[0] ends up first, matching the j * 2
   * stride in treatmentAllocations(j).
   */
  public static int createTreatmentAllocationsVector(FlatBufferBuilder builder, short[] data) {
    builder.startVector(2, data.length, 2);
    for (int i = data.length - 1; i >= 0; i--) builder.addShort(data[i]);
    return builder.endVector();
  }

  public static void startTreatmentAllocationsVector(FlatBufferBuilder builder, int numElems) {
    builder.startVector(2, numElems, 2);
  }

  public static void addFixedTreatment(FlatBufferBuilder builder, int fixedTreatment) {
    builder.addByte(3, (byte) fixedTreatment, 0);
  }

  /**
   * Slot 4 here pairs with __offset(12) in exposureLevel(); unlike the other add methods, the
   * value and the slot go through two separate builder calls, so keep both together inside the
   * check.
   */
  public static void addExposureLevel(FlatBufferBuilder builder, short exposureLevel) {
    // The default value -1 is left out of the table
    if (exposureLevel != (short)-1) {
      builder.addShort(exposureLevel);
      builder.slot(4);
    }
  }

  public static int endWeblabAllocation(FlatBufferBuilder builder) {
    return builder.endTable();
  }

  /**
   * Each 4-byte element points to a WeblabAllocation table; get follows element j through
   * __indirect, and the form taking obj reuses that object.
   */
  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public WeblabAllocation get(int j) { return get(new WeblabAllocation(), j); }
    public WeblabAllocation get(WeblabAllocation obj, int j) {  return obj.__assign(WeblabAllocation.__indirect(__element(j), bb), bb); }
  }
}
