/*
 * Reads and builds a root record that holds one vector of AssignmentsV2 tables. A reader gets the
 * root through getRootAsAssignmentsByAppIdV2 and walks the list with appIdAssignmentsLength and
 * appIdAssignments(j). Each of these resolves a stored relative offset into an AssignmentsV2 view
 * over the same buffer. Building runs bottom up: each AssignmentsV2 is created first and its
 * offset goes into createAppIdAssignmentsVector. That vector's offset goes into
 * createAssignmentsByAppIdV2, and the result goes to one of the finish methods.
 */
package com.amazon.weblab.mobile.model.flatbuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

@SuppressWarnings("unused")
public final class AssignmentsByAppIdV2 extends Table {
  public static AssignmentsByAppIdV2 getRootAsAssignmentsByAppIdV2(ByteBuffer _bb) {
    return getRootAsAssignmentsByAppIdV2(_bb, new AssignmentsByAppIdV2());
  }

  public static AssignmentsByAppIdV2 getRootAsAssignmentsByAppIdV2(ByteBuffer _bb,
      AssignmentsByAppIdV2 obj) {
    _bb.order(ByteOrder.LITTLE_ENDIAN);
    // Same root lookup as the other records: the int at the current position plus that position
    // gives the table start; the buffer is left in little-endian order.
    return obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb);
  }

  public static void ValidateVersion() {
  }

  public static void finishAssignmentsByAppIdV2Buffer(FlatBufferBuilder builder, int offset) {
    builder.finish(offset);
  }

  public static void finishSizePrefixedAssignmentsByAppIdV2Buffer(FlatBufferBuilder builder,
      int offset) {
    // Differs from finishAssignmentsByAppIdV2Buffer only in the true flag passed to l.
    builder.finishSizePrefixed(offset);
  }

  public AssignmentsByAppIdV2 __assign(int _i, ByteBuffer _bb) {
    __init(_i, _bb);
    return this;
  }

  public void __init(int _i, ByteBuffer _bb) {
    __reset(_i, _bb);
  }

  public AssignmentsV2 appIdAssignments(int j) {
    return appIdAssignments(new AssignmentsV2(), j);
  }

  public AssignmentsV2 appIdAssignments(AssignmentsV2 obj, int j) {
    int o = __offset(4);
    // Elements are 4 bytes wide, so element j sits at the vector start plus 4j; e.g. j=3 with data
    // at 200 reads 212, and __indirect follows the offset stored there. The result is null when no
    // vector was written.
    return o != 0 ? obj.__assign(__indirect(j * 4 + __vector(o)), bb) : null;
  }

  public int appIdAssignmentsLength() {
    int o = __offset(4);
    return o != 0 ? __vector_len(o) : 0;
  }

  public AssignmentsV2.Vector appIdAssignmentsVector() {
    return appIdAssignmentsVector(new AssignmentsV2.Vector());
  }

  public AssignmentsV2.Vector appIdAssignmentsVector(AssignmentsV2.Vector obj) {
    int o = __offset(4);
    // The 4 is the element size, so get(j) on the result reaches the same table as
    // appIdAssignments(j).
    return o != 0 ? obj.__assign(__vector(o), 4, bb) : null;
  }

  public static int createAssignmentsByAppIdV2(FlatBufferBuilder builder, int appIdAssignments) {
    builder.startTable(1);
    AssignmentsByAppIdV2.addAppIdAssignments(builder, appIdAssignments);
    return endAssignmentsByAppIdV2(builder);
  }

  public static void startAssignmentsByAppIdV2(FlatBufferBuilder builder) {
    builder.startTable(1);
  }

  public static void addAppIdAssignments(FlatBufferBuilder builder, int appIdAssignmentsOffset) {
    builder.addOffset(0, appIdAssignmentsOffset, 0);
  }

  public static int createAppIdAssignmentsVector(FlatBufferBuilder builder, int[] data) {
    // Offsets are handed over from data[length-1] down to data[0]. Each must come from an earlier
    // AssignmentsV2 creation, and the two 4s match the 4-byte stride the readers use.
    builder.startVector(4, data.length, 4);
    for (int i = data.length - 1; i >= 0; i--) {
      builder.addOffset(data[i]);
    }
    return builder.endVector();
  }

  public static void startAppIdAssignmentsVector(FlatBufferBuilder builder, int numElems) {
    // Callers then supply numElems offsets in the same last-to-first order that
    // createAppIdAssignmentsVector uses before calling k.
    builder.startVector(4, numElems, 4);
  }

  public static int endAssignmentsByAppIdV2(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public final static class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) {
      __reset(_vector, _element_size, _bb);
      return this;
    }

    public AssignmentsByAppIdV2 get(int j) {
      return get(new AssignmentsByAppIdV2(), j);
    }

    public AssignmentsByAppIdV2 get(AssignmentsByAppIdV2 obj, int j) {
      return obj.__assign(__indirect(__element(j), bb), bb);
    }
  }
}
