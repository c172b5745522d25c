/*
 * Reads and builds a table pairing an app version string with an array of weblab name strings.
 * Both fields are optional: an absent string reads as null and an absent array has length 0. The
 * strings and the string array must be created in the builder before createActiveWeblabs, which
 * takes their offsets.
 */
package com.amazon.weblab.tracking.flatbuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.StringVector;
import com.google.flatbuffers.Table;
import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.FlatBufferBuilder;

public final class ActiveWeblabs extends Table {
  public static void ValidateVersion() {  }
  public static ActiveWeblabs getRootAsActiveWeblabs(ByteBuffer _bb) { return getRootAsActiveWeblabs(_bb, new ActiveWeblabs()); }
  public static ActiveWeblabs getRootAsActiveWeblabs(ByteBuffer _bb, ActiveWeblabs obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public ActiveWeblabs __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public String appVersion() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Gives the app version's raw bytes without decoding them into a String.
   */
  public ByteBuffer appVersionAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer appVersionInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  /**
   * Each element is a 4-byte offset to a string, hence j * 4. j must stay below weblabsLength().
   */
  public String weblabs(int j) { int o = __offset(6); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int weblabsLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
  public StringVector weblabsVector() { return weblabsVector(new StringVector()); }
  public StringVector weblabsVector(StringVector obj) { int o = __offset(6); if (o != 0) { obj.__assign(__vector(o), 4, bb); return obj; } return null; }

  public static int createActiveWeblabs(FlatBufferBuilder builder,
      int app_versionOffset,
      int weblabsOffset) {
    builder.startTable(2);
    ActiveWeblabs.addWeblabs(builder, weblabsOffset);
    ActiveWeblabs.addAppVersion(builder, app_versionOffset);
    return ActiveWeblabs.endActiveWeblabs(builder);
  }

  public static void startActiveWeblabs(FlatBufferBuilder builder) { builder.startTable(2); }
  public static void addAppVersion(FlatBufferBuilder builder, int appVersionOffset) { builder.addOffset(0, appVersionOffset, 0); }
  public static void addWeblabs(FlatBufferBuilder builder, int weblabsOffset) { builder.addOffset(1, weblabsOffset, 0); }
  /**
   * Elements are pushed from last to first because the builder's write position moves downward, so
   * data[0] ends up as element 0.
   */
  public static int createWeblabsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startWeblabsVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static int endActiveWeblabs(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public ActiveWeblabs get(int j) { return get(new ActiveWeblabs(), j); }
    /**
     * Used when ActiveWeblabs tables appear in an array of offsets; __indirect follows each stored
     * offset to its table.
     */
    public ActiveWeblabs get(ActiveWeblabs obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
