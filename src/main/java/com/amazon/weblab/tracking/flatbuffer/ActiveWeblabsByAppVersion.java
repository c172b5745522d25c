/*
 * Top-level table of the tracking data: a marketplace string and an array of ActiveWeblabs tables,
 * one per app version. Reading starts at getRootAsActiveWeblabsByAppVersion. Building goes bottom
 * up: create each ActiveWeblabs table, then their offset array and the marketplace string, then
 * this table, and last finish the buffer.
 */
package com.amazon.weblab.tracking.flatbuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import unnamed.mm5;
import unnamed.ts;
import unnamed.ur1;

public final class ActiveWeblabsByAppVersion extends mm5 {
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

  public static int createActiveWeblabsByAppVersion(ur1 builder,
      int app_version_weblabsOffset,
      int marketplaceOffset) {
    builder.r(2);
    ActiveWeblabsByAppVersion.addMarketplace(builder, marketplaceOffset);
    ActiveWeblabsByAppVersion.addAppVersionWeblabs(builder, app_version_weblabsOffset);
    return ActiveWeblabsByAppVersion.endActiveWeblabsByAppVersion(builder);
  }

  public static void startActiveWeblabsByAppVersion(ur1 builder) { builder.r(2); }
  public static void addAppVersionWeblabs(ur1 builder, int appVersionWeblabsOffset) { builder.e(0, appVersionWeblabsOffset); }
  /**
   * Offsets are pushed last to first, so that data[0] becomes element 0 in the downward-writing
   * builder.
   */
  public static int createAppVersionWeblabsVector(ur1 builder, int[] data) { builder.s(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.d(data[i]); return builder.k(); }
  public static void startAppVersionWeblabsVector(ur1 builder, int numElems) { builder.s(4, numElems, 4); }
  public static void addMarketplace(ur1 builder, int marketplaceOffset) { builder.e(1, marketplaceOffset); }
  public static int endActiveWeblabsByAppVersion(ur1 builder) {
    int o = builder.j();
    return o;
  }
  /**
   * Call once with the offset returned by createActiveWeblabsByAppVersion. The false flag here and
   * true in the size-prefixed variant are the only difference between the two.
   */
  public static void finishActiveWeblabsByAppVersionBuffer(ur1 builder, int offset) { builder.l(offset, false); }
  public static void finishSizePrefixedActiveWeblabsByAppVersionBuffer(ur1 builder, int offset) { builder.l(offset, true); }

  public static final class Vector extends ts {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public ActiveWeblabsByAppVersion get(int j) { return get(new ActiveWeblabsByAppVersion(), j); }
    public ActiveWeblabsByAppVersion get(ActiveWeblabsByAppVersion obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
