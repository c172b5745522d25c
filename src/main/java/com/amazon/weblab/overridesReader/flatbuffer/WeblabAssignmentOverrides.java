/*
 * Reads and builds a table holding a hash seed and an array of 24-byte WeblabAssignmentOverride
 * records stored inline. Reading starts at getRootAsWeblabAssignmentOverrides, and each accessor
 * looks up its field by slot, falling back to a default when the field is absent. To build one,
 * the override array must be written first so that its offset can be passed to
 * createWeblabAssignmentOverrides.
 */
package com.amazon.weblab.overridesReader.flatbuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.Table;
import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.FlatBufferBuilder;

public final class WeblabAssignmentOverrides extends Table {
  public static void ValidateVersion() {  }
  public static WeblabAssignmentOverrides getRootAsWeblabAssignmentOverrides(ByteBuffer _bb) { return getRootAsWeblabAssignmentOverrides(_bb, new WeblabAssignmentOverrides()); }
  /**
   * Sets the passed buffer to little-endian, then adds the int stored at its current position to
   * that position to find the table. For example, position 0 holding 12 puts the table at byte 12.
   */
  public static WeblabAssignmentOverrides getRootAsWeblabAssignmentOverrides(ByteBuffer _bb, WeblabAssignmentOverrides obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public WeblabAssignmentOverrides __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * A zero slot offset means the seed was never written, so 0 is returned.
   */
  public long hashSeed() { int o = __offset(4); return o != 0 ? bb.getLong(o + bb_pos) : 0L; }
  public WeblabAssignmentOverride overrides(int j) { return overrides(new WeblabAssignmentOverride(), j); }
  /**
   * Elements are 24 bytes apart, matching the record size, so j = 2 starts 48 bytes into the
   * array. j is not range-checked here, so callers keep it below overridesLength(), which returns
   * 0 when the array is absent.
   */
  public WeblabAssignmentOverride overrides(WeblabAssignmentOverride obj, int j) { int o = __offset(6); return o != 0 ? obj.__assign(__vector(o) + j * 24, bb) : null; }
  public int overridesLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
  public WeblabAssignmentOverride.Vector overridesVector() { return overridesVector(new WeblabAssignmentOverride.Vector()); }
  public WeblabAssignmentOverride.Vector overridesVector(WeblabAssignmentOverride.Vector obj) { int o = __offset(6); return o != 0 ? obj.__assign(__vector(o), 24, bb) : null; }

  public static int createWeblabAssignmentOverrides(FlatBufferBuilder builder,
      long hashSeed,
      int overridesOffset) {
    builder.startTable(2);
    WeblabAssignmentOverrides.addHashSeed(builder, hashSeed);
    WeblabAssignmentOverrides.addOverrides(builder, overridesOffset);
    return WeblabAssignmentOverrides.endWeblabAssignmentOverrides(builder);
  }

  public static void startWeblabAssignmentOverrides(FlatBufferBuilder builder) { builder.startTable(2); }
  public static void addHashSeed(FlatBufferBuilder builder, long hashSeed) { builder.addLong(0, hashSeed, 0L); }
  public static void addOverrides(FlatBufferBuilder builder, int overridesOffset) { builder.addOffset(1, overridesOffset, 0); }
  public static void startOverridesVector(FlatBufferBuilder builder, int numElems) { builder.startVector(24, numElems, 8); }
  public static int endWeblabAssignmentOverrides(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public WeblabAssignmentOverrides get(int j) { return get(new WeblabAssignmentOverrides(), j); }
    public WeblabAssignmentOverrides get(WeblabAssignmentOverrides obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
