/*
 * Reads and builds one assignment record in a little-endian byte buffer: a name string, an
 * unsigned one-byte treatment and a byte-array token. Each reader looks up its field at a fixed
 * offset (4, 6 or 8) and returns null or 0 when the field was never written. The static methods
 * write the same fields through slots 0, 1 and 2. The name string and token vector must be created
 * first, because createAssignmentV2, or the start, add and end sequence, only takes their offsets.
 */
package com.amazon.weblab.mobile.model.flatbuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.ByteVector;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

@SuppressWarnings("unused")
public final class AssignmentV2 extends Table {
  public static AssignmentV2 getRootAsAssignmentV2(ByteBuffer _bb) {
    return getRootAsAssignmentV2(_bb, new AssignmentV2());
  }

  public static AssignmentV2 getRootAsAssignmentV2(ByteBuffer _bb, AssignmentV2 obj) {
    _bb.order(ByteOrder.LITTLE_ENDIAN);
    // The int at the buffer's current position is a relative offset to the root table; e.g.
    // position 16 holding 24 puts the table at 40. The caller's buffer is switched to
    // little-endian order as a side effect.
    return obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb);
  }

  public static void ValidateVersion() {
  }

  public AssignmentV2 __assign(int _i, ByteBuffer _bb) {
    __init(_i, _bb);
    return this;
  }

  public void __init(int _i, ByteBuffer _bb) {
    __reset(_i, _bb);
  }

  public String name() {
    int o = __offset(4);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public ByteBuffer nameAsByteBuffer() {
    return __vector_as_bytebuffer(4, 1);
  }

  public ByteBuffer nameInByteBuffer(ByteBuffer _bb) {
    return __vector_in_bytebuffer(_bb, 4, 1);
  }

  public int treatment() {
    int o = __offset(6);
    // The mask makes the byte unsigned, so a stored -1 reads as 255; an absent field reads as 0,
    // the same as a stored 0.
    return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0;
  }

  public byte token(int j) {
    int o = __offset(8);
    // j must lie in 0..tokenLength()-1; when no token was written this returns 0 for any j.
    return o != 0 ? bb.get(__vector(o) + j) : 0;
  }

  public int tokenLength() {
    int o = __offset(8);
    return o != 0 ? __vector_len(o) : 0;
  }

  public ByteVector tokenVector() {
    return tokenVector(new ByteVector());
  }

  /**
   * Lets a caller reuse one ByteVector across records; returns null, not an empty vector, when the
   * token is absent.
   */
  public ByteVector tokenVector(ByteVector obj) {
    int o = __offset(8);
    if (o != 0) {
      obj.__assign(__vector(o), bb);
      return obj;
    }
    return null;
  }

  public ByteBuffer tokenAsByteBuffer() {
    return __vector_as_bytebuffer(8, 1);
  }

  public ByteBuffer tokenInByteBuffer(ByteBuffer _bb) {
    return __vector_in_bytebuffer(_bb, 8, 1);
  }

  public static int createAssignmentV2(FlatBufferBuilder builder,
      int name,
      int treatment,
      int token) {
    // The 3 given to r equals the field count. The two 4-byte offsets are added before the
    // one-byte treatment, and each add passes its slot number, which matches its reader's offset
    // (slot n is read at 4 + 2n).
    builder.startTable(3);
    AssignmentV2.addToken(builder, token);
    AssignmentV2.addName(builder, name);
    AssignmentV2.addTreatment(builder, treatment);
    return endAssignmentV2(builder);
  }

  public static void startAssignmentV2(FlatBufferBuilder builder) {
    builder.startTable(3);
  }

  public static void addName(FlatBufferBuilder builder, int nameOffset) {
    builder.addOffset(0, nameOffset, 0);
  }

  public static void addTreatment(FlatBufferBuilder builder, int treatment) {
    // The int is narrowed to a byte, so only 0..255 come back unchanged through treatment(); 300
    // would read back as 44.
    builder.addByte(1, (byte) treatment, 0);
  }

  public static void addToken(FlatBufferBuilder builder, int tokenOffset) {
    builder.addOffset(2, tokenOffset, 0);
  }

  public static int createTokenVector(FlatBufferBuilder builder, byte[] data) {
    return builder.createByteVector(data);
  }

  public static void startTokenVector(FlatBufferBuilder builder, int numElems) {
    builder.startVector(1, numElems, 1);
  }

  public static int createTokenVector(FlatBufferBuilder builder, ByteBuffer data) {
    return builder.createByteVector(data);
  }

  public static int endAssignmentV2(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public final static class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) {
      __reset(_vector, _element_size, _bb);
      return this;
    }

    public AssignmentV2 get(int j) {
      return get(new AssignmentV2(), j);
    }

    public AssignmentV2 get(AssignmentV2 obj, int j) {
      // Each element holds a relative offset, which __indirect turns into the absolute position of
      // an AssignmentV2 table.
      return obj.__assign(__indirect(__element(j), bb), bb);
    }
  }
}
