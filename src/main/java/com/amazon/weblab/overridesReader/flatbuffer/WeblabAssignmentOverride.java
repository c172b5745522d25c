/*
 * Reads and writes a fixed 24-byte record stored inline in a buffer: an 8-byte visitor hash at
 * offset 0, an 8-byte weblab alias hash at 8, and a treatment byte at 16, followed by padding.
 * Vector reads one such record per index of an array.
 */
package com.amazon.weblab.overridesReader.flatbuffer;

import java.nio.ByteBuffer;

import unnamed.si5;
import unnamed.ts;
import unnamed.ur1;

public final class WeblabAssignmentOverride extends si5 {
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public WeblabAssignmentOverride __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public long visitorHash() { return bb.getLong(bb_pos + 0); }
  public long weblabAliasHash() { return bb.getLong(bb_pos + 8); }
  /**
   * The mask gives 0 to 255 instead of a negative byte, and the create method stores only the low
   * 8 bits of treatment.
   */
  public int treatment() { return bb.get(bb_pos + 16) & 0xFF; }

  public static int createWeblabAssignmentOverride(ur1 builder, long visitorHash, long weblabAliasHash, int treatment) {
    builder.o(8, 24);
    // 7 padding bytes after the treatment byte
    for (int i = 0; i < 7; i++) builder.a.put(--builder.b, (byte) 0);
    // The write position moves downward, so fields go in from the highest offset to the lowest and
    // visitorHash lands at offset 0.
    builder.a.put(--builder.b, (byte)treatment);
    builder.a.putLong(builder.b -= 8, weblabAliasHash);
    builder.a.putLong(builder.b -= 8, visitorHash);
    return builder.n();
  }

  public static final class Vector extends ts {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public WeblabAssignmentOverride get(int j) { return get(new WeblabAssignmentOverride(), j); }
    public WeblabAssignmentOverride get(WeblabAssignmentOverride obj, int j) {  return obj.__assign(__element(j), bb); }
  }
}
