/*
 * Top-level table of the tracking data: a marketplace string and an array of ActiveWeblabs tables,
 * one per app version. Reading starts at getRootAsActiveWeblabsByAppVersion. Building goes bottom
 * up: create each ActiveWeblabs table, then their offset array and the marketplace string, then
 * this table, and last finish the buffer.
 */
package com.amazon.weblab.tracking.flatbuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.Table;
import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.FlatBufferBuilder;

public final class ActiveWeblabsByAppVersion extends Table {
  public static void ValidateVersion() {  }
  public static ActiveWeblabsByAppVersion getRootAsActiveWeblabsByAppVersion(ByteBuffer _bb) { return getRootAsActiveWeblabsByAppVersion(_bb, new ActiveWeblabsByAppVersion()); }
  /**
   * Sets the buffer to little-endian as a side effect and reads the table's location relative to
   * the current position, so the position must sit at the root offset.
   */
  public static ActiveWeblabsByAppVersion getRootAsActiveWeblabsByAppVersion(ByteBuffer _bb, ActiveWeblabsByAppVersion obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public ActiveWeblabsByAppVersion __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public ActiveWeblabs appVersionWeblabs(int j) { return appVersionWeblabs(new ActiveWeblabs(), j); }
  /**
   * The array holds 4-byte offsets rather than tables, so the element at j * 4 is followed through
   * __indirect. Passing obj lets a loop reuse one ActiveWeblabs instead of allocating one per
   * index.
   */
  public ActiveWeblabs appVersionWeblabs(ActiveWeblabs obj, int j) { int o = __offset(4); return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null; }
  public int appVersionWeblabsLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
  public ActiveWeblabs.Vector appVersionWeblabsVector() { return appVersionWeblabsVector(new ActiveWeblabs.Vector()); }
  public ActiveWeblabs.Vector appVersionWeblabsVector(ActiveWeblabs.Vector obj) { int o = __offset(4); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }
  /**
   * Returns null when the marketplace was never set.
   */
  public String marketplace() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer marketplaceAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer marketplaceInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }

  public static int createActiveWeblabsByAppVersion(FlatBufferBuilder builder,
      int app_version_weblabsOffset,
      int marketplaceOffset) {
    builder.startTable(2);
    ActiveWeblabsByAppVersion.addMarketplace(builder, marketplaceOffset);
    ActiveWeblabsByAppVersion.addAppVersionWeblabs(builder, app_version_weblabsOffset);
    return ActiveWeblabsByAppVersion.endActiveWeblabsByAppVersion(builder);
  }

  public static void startActiveWeblabsByAppVersion(FlatBufferBuilder builder) { builder.startTable(2); }
  public static void addAppVersionWeblabs(FlatBufferBuilder builder, int appVersionWeblabsOffset) { builder.addOffset(0, appVersionWeblabsOffset, 0); }
  /**
   * Offsets are pushed last to first, so that data[0] becomes element 0 in the downward-writing
   * builder.
   */
  public static int createAppVersionWeblabsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startAppVersionWeblabsVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static void addMarketplace(FlatBufferBuilder builder, int marketplaceOffset) { builder.addOffset(1, marketplaceOffset, 0); }
  public static int endActiveWeblabsByAppVersion(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
  /**
   * Call once with the offset returned by createActiveWeblabsByAppVersion. The false flag here and
   * true in the size-prefixed variant are the only difference between the two.
   */
  public static void finishActiveWeblabsByAppVersionBuffer(FlatBufferBuilder builder, int offset) { builder.finish(offset); }
  public static void finishSizePrefixedActiveWeblabsByAppVersionBuffer(FlatBufferBuilder builder, int offset) { builder.finishSizePrefixed(offset); }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public ActiveWeblabsByAppVersion get(int j) { return get(new ActiveWeblabsByAppVersion(), j); }
    public ActiveWeblabsByAppVersion get(ActiveWeblabsByAppVersion obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
