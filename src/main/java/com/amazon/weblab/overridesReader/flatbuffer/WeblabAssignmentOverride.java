/*
 * Reads and writes a fixed 24-byte record stored inline in a buffer: an 8-byte visitor hash at
 * offset 0, an 8-byte weblab alias hash at 8, and a treatment byte at 16, followed by padding.
 * Vector reads one such record per index of an array.
 */
package com.amazon.weblab.overridesReader.flatbuffer;

import java.nio.ByteBuffer;

import com.google.flatbuffers.Struct;
import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.FlatBufferBuilder;

public final class WeblabAssignmentOverride extends Struct {
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public WeblabAssignmentOverride __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public long visitorHash() { return bb.getLong(bb_pos + 0); }
  public long weblabAliasHash() { return bb.getLong(bb_pos + 8); }
  /**
   * The mask gives 0 to 255 instead of a negative byte, and the create method stores only the low
   * 8 bits of treatment.
   */
  public int treatment() { return bb.get(bb_pos + 16) & 0xFF; }

  public static int createWeblabAssignmentOverride(FlatBufferBuilder builder, long visitorHash, long weblabAliasHash, int treatment) {
    builder.prep(8, 24);
    // 7 padding bytes after the treatment byte
    builder.pad(7);
    // The write position moves downward, so fields go in from the highest offset to the lowest and
    // visitorHash lands at offset 0.
    builder.putByte((byte)treatment);
    builder.putLong(weblabAliasHash);
    builder.putLong(visitorHash);
    return builder.offset();
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public WeblabAssignmentOverride get(int j) { return get(new WeblabAssignmentOverride(), j); }
    public WeblabAssignmentOverride get(WeblabAssignmentOverride obj, int j) {  return obj.__assign(__element(j), bb); }
  }
}
