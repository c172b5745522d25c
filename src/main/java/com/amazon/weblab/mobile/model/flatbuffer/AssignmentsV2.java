/*
 * Reads and builds one set of assignments with the context it was issued for. That context is an
 * app version, an OS version, a session id, a directed customer id and a marketplace id. The
 * record also holds a vector of AssignmentV2 records. Each string has a String reader that returns
 * null when absent, plus two raw-byte forms over the same slot. These tables are the elements that
 * AssignmentsByAppIdV2 collects. All strings, every AssignmentV2 and then their vector must be
 * built before createAssignmentsV2 or startAssignmentsV2, since the add calls take only offsets.
 */
package com.amazon.weblab.mobile.model.flatbuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

@SuppressWarnings("unused")
public final class AssignmentsV2 extends Table {
  public static AssignmentsV2 getRootAsAssignmentsV2(ByteBuffer _bb) {
    return getRootAsAssignmentsV2(_bb, new AssignmentsV2());
  }

  public static AssignmentsV2 getRootAsAssignmentsV2(ByteBuffer _bb, AssignmentsV2 obj) {
    _bb.order(ByteOrder.LITTLE_ENDIAN);
    return obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb);
  }

  public static void ValidateVersion() {
  }

  public AssignmentsV2 __assign(int _i, ByteBuffer _bb) {
    __init(_i, _bb);
    return this;
  }

  public void __init(int _i, ByteBuffer _bb) {
    __reset(_i, _bb);
  }

  /**
   * Fields are read at offsets 4, 6, 8, 10, 12 and 14 for slots 0 through 5, the slots the add
   * methods below write.
   */
  public String appVersion() {
    int o = __offset(4);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer appVersionAsByteBuffer() {
    // Gives the stored bytes without converting them to a String; the 1 is the element size.
    return __vector_as_bytebuffer(4, 1);
  }

  public ByteBuffer appVersionInByteBuffer(ByteBuffer _bb) {
    return __vector_in_bytebuffer(_bb, 4, 1);
  }

  public String osVersion() {
    int o = __offset(6);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer osVersionAsByteBuffer() {
    return __vector_as_bytebuffer(6, 1);
  }

  public ByteBuffer osVersionInByteBuffer(ByteBuffer _bb) {
    return __vector_in_bytebuffer(_bb, 6, 1);
  }

  public String sessionId() {
    int o = __offset(8);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer sessionIdAsByteBuffer() {
    return __vector_as_bytebuffer(8, 1);
  }

  public ByteBuffer sessionIdInByteBuffer(ByteBuffer _bb) {
    return __vector_in_bytebuffer(_bb, 8, 1);
  }

  public String directedCustomerId() {
    // Slot 3, written by addDirectedCustomerId; a missing value gives null, not an empty String.
    int o = __offset(10);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer directedCustomerIdAsByteBuffer() {
    return __vector_as_bytebuffer(10, 1);
  }

  public ByteBuffer directedCustomerIdInByteBuffer(ByteBuffer _bb) {
    return __vector_in_bytebuffer(_bb, 10, 1);
  }

  public String marketplaceId() {
    int o = __offset(12);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer marketplaceIdAsByteBuffer() {
    return __vector_as_bytebuffer(12, 1);
  }

  public ByteBuffer marketplaceIdInByteBuffer(ByteBuffer _bb) {
    return __vector_in_bytebuffer(_bb, 12, 1);
  }

  public AssignmentV2 treatmentAssignments(int j) {
    return treatmentAssignments(new AssignmentV2(), j);
  }

  public AssignmentV2 treatmentAssignments(AssignmentV2 obj, int j) {
    int o = __offset(14);
    // Same 4-byte stride as the other vectors, so j=0 reads right at the vector start. This
    // returns null when no vector was written, and treatmentAssignmentsLength then reports 0, so a
    // loop bounded by the length never reaches that case.
    return o != 0 ? obj.__assign(__indirect(j * 4 + __vector(o)), bb) : null;
  }

  public int treatmentAssignmentsLength() {
    int o = __offset(14);
    return o != 0 ? __vector_len(o) : 0;
  }

  public AssignmentV2.Vector treatmentAssignmentsVector() {
    return treatmentAssignmentsVector(new AssignmentV2.Vector());
  }

  public AssignmentV2.Vector treatmentAssignmentsVector(AssignmentV2.Vector obj) {
    int o = __offset(14);
    // Wraps the whole list with 4-byte elements, so get(j) on the result resolves the same
    // AssignmentV2 as treatmentAssignments(j).
    return o != 0 ? obj.__assign(__vector(o), 4, bb) : null;
  }

  public static int createAssignmentsV2(FlatBufferBuilder builder,
      int appVersion,
      int osVersion,
      int sessionId,
      int directedCustomerId,
      int marketplaceId,
      int treatmentAssignments) {
    // The 6 given to r equals the field count. The adds run from slot 5 down to slot 0, and each
    // passes its slot number, which matches its reader's offset (slot n is read at 4 + 2n).
    builder.startTable(6);
    AssignmentsV2.addTreatmentAssignments(builder, treatmentAssignments);
    AssignmentsV2.addMarketplaceId(builder, marketplaceId);
    AssignmentsV2.addDirectedCustomerId(builder, directedCustomerId);
    AssignmentsV2.addSessionId(builder, sessionId);
    AssignmentsV2.addOsVersion(builder, osVersion);
    AssignmentsV2.addAppVersion(builder, appVersion);
    return endAssignmentsV2(builder);
  }

  public static void startAssignmentsV2(FlatBufferBuilder builder) {
    builder.startTable(6);
  }

  public static void addAppVersion(FlatBufferBuilder builder, int appVersionOffset) {
    builder.addOffset(0, appVersionOffset, 0);
  }

  public static void addOsVersion(FlatBufferBuilder builder, int osVersionOffset) {
    builder.addOffset(1, osVersionOffset, 0);
  }

  public static void addSessionId(FlatBufferBuilder builder, int sessionIdOffset) {
    builder.addOffset(2, sessionIdOffset, 0);
  }

  public static void addDirectedCustomerId(FlatBufferBuilder builder,
      int directedCustomerIdOffset) {
    builder.addOffset(3, directedCustomerIdOffset, 0);
  }

  public static void addMarketplaceId(FlatBufferBuilder builder, int marketplaceIdOffset) {
    builder.addOffset(4, marketplaceIdOffset, 0);
  }

  public static void addTreatmentAssignments(FlatBufferBuilder builder,
      int treatmentAssignmentsOffset) {
    // Takes the offset returned by createTreatmentAssignmentsVector or by the start sequence.
    builder.addOffset(5, treatmentAssignmentsOffset, 0);
  }

  public static int createTreatmentAssignmentsVector(FlatBufferBuilder builder, int[] data) {
    // Takes offsets of AssignmentV2 tables in last-to-first order, with a 4-byte element size
    // matching the stride that treatmentAssignments reads.
    builder.startVector(4, data.length, 4);
    for (int i = data.length - 1; i >= 0; i--) {
      builder.addOffset(data[i]);
    }
    return builder.endVector();
  }

  public static void startTreatmentAssignmentsVector(FlatBufferBuilder builder, int numElems) {
    builder.startVector(4, numElems, 4);
  }

  public static int endAssignmentsV2(FlatBufferBuilder builder) {
    // The returned int is what AssignmentsByAppIdV2.createAppIdAssignmentsVector expects in its
    // array.
    int o = builder.endTable();
    return o;
  }

  public final static class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) {
      __reset(_vector, _element_size, _bb);
      return this;
    }

    public AssignmentsV2 get(int j) {
      return get(new AssignmentsV2(), j);
    }

    public AssignmentsV2 get(AssignmentsV2 obj, int j) {
      // Resolves the relative offset stored in element j into an AssignmentsV2 view over the same
      // buffer.
      return obj.__assign(__indirect(__element(j), bb), bb);
    }
  }
}
