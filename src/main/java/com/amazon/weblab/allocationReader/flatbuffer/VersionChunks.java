/*
 * Reads and builds a table with a single field, a vector of 64-bit values stored little-endian;
 * AllocationFile reaches these tables through its versions vector. Reading uses the same root and
 * slot lookup as AllocationFile, with slot 0 at __offset(4).
 */
package com.amazon.weblab.allocationReader.flatbuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.Table;
import com.google.flatbuffers.LongVector;
import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.FlatBufferBuilder;

@SuppressWarnings("unused")
public final class VersionChunks extends Table {

  public static void ValidateVersion() {
  }

  public static VersionChunks getRootAsVersionChunks(ByteBuffer _bb) {
    return getRootAsVersionChunks(_bb, new VersionChunks());
  }

  public static VersionChunks getRootAsVersionChunks(ByteBuffer _bb, VersionChunks obj) {
    _bb.order(ByteOrder.LITTLE_ENDIAN);
    return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb));
  }

  public void __init(int _i, ByteBuffer _bb) {
    __reset(_i, _bb);
  }

  public VersionChunks __assign(int _i, ByteBuffer _bb) {
    __init(_i, _bb);
    return this;
  }

  /**
   * Elements are 8 bytes wide, so j = 2 starts 16 bytes into the vector; j is not checked, and an
   * absent vector reads as 0L with a length of 0.
   */
  public long chunks(int j) {
    int o = __offset(4);
    return o != 0 ? bb.getLong(__vector(o) + j * 8) : 0L;
  }

  public int chunksLength() {
    int o = __offset(4);
    return o != 0 ? __vector_len(o) : 0;
  }

  public LongVector chunksVector() {
    return chunksVector(new LongVector());
  }

  public LongVector chunksVector(LongVector obj) {
    int o = __offset(4);
    if (o != 0) {
      obj.__assign(__vector(o), bb);
      return obj;
    }
    return null;
  }

  public ByteBuffer chunksAsByteBuffer() {
    return __vector_as_bytebuffer(4, 8);
  }

  public ByteBuffer chunksInByteBuffer(ByteBuffer _bb) {
    return __vector_in_bytebuffer(_bb, 4, 8);
  }

  public static int createVersionChunks(FlatBufferBuilder builder,
      int chunksOffset) {
    // The 1 matches the single slot, 0, that addChunks fills.
    builder.startTable(1);
    VersionChunks.addChunks(builder, chunksOffset);
    return VersionChunks.endVersionChunks(builder);
  }

  public static void startVersionChunks(FlatBufferBuilder builder) {
    builder.startTable(1);
  }

  public static void addChunks(FlatBufferBuilder builder, int chunksOffset) {
    builder.addOffset(0, chunksOffset, 0);
  }

  /**
   * Writing from the last index down puts data[0] lowest: with the position at p once the vector
   * is opened, data[1] goes to p - 8 and data[0] to p - 16, so reading forward gives index order.
   */
  public static int createChunksVector(FlatBufferBuilder builder, long[] data) {
    builder.startVector(8, data.length, 8);
    for (int i = data.length - 1; i >= 0; i--) {
      // Align for 8 bytes, then write the value just below the current position
      builder.addLong(data[i]);
    }
    return builder.endVector();
  }

  public static void startChunksVector(FlatBufferBuilder builder, int numElems) {
    builder.startVector(8, numElems, 8);
  }

  public static int endVersionChunks(FlatBufferBuilder builder) {
    return builder.endTable();
  }

  /**
   * Each 4-byte element points to a VersionChunks table; the get form taking obj re-points that
   * object rather than allocating.
   */
  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public VersionChunks get(int j) { return get(new VersionChunks(), j); }
    public VersionChunks get(VersionChunks obj, int j) {  return obj.__assign(VersionChunks.__indirect(__element(j), bb), bb); }
  }
}
