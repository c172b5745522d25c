/*
 * Reads and builds a little-endian table whose root holds a one-byte version, a 64-bit seed, two
 * one-byte strides, three vectors of strings, a vector of VersionChunks tables and four byte
 * vectors. Reading starts at getRootAsAllocationFile, which points an instance at the table; each
 * accessor then looks up its field slot through __offset and returns a default (0, 0L or null)
 * when that slot is absent. The static methods write the same fields through a FlatBufferBuilder builder: nested
 * vectors and tables are created first, and their offsets are passed to createAllocationFile or to
 * the add calls between startAllocationFile and endAllocationFile. Slot index i in an add call
 * pairs with __offset(4 + 2 * i) on the read side, so allocations at slot 11 is read at offset 26.
 */
package com.amazon.weblab.allocationReader.flatbuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.StringVector;
import com.google.flatbuffers.ByteVector;
import com.google.flatbuffers.Table;
import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Declares no fields of its own, so its state is only the buffer and position set through
 * __assign; one object can be re-pointed at another table by passing it to the overloads that take
 * obj.
 */
@SuppressWarnings("unused")
public final class AllocationFile extends Table {

  public static void ValidateVersion() {
  }

  public static AllocationFile getRootAsAllocationFile(ByteBuffer _bb) {
    return getRootAsAllocationFile(_bb, new AllocationFile());
  }

  /**
   * Sets the caller's buffer to little-endian as a side effect, then reads a 32-bit offset at the
   * current position and adds that position to find the table. For position 8 and a stored value
   * of 24, the table starts at byte 32. The buffer's position is not moved.
   */
  public static AllocationFile getRootAsAllocationFile(ByteBuffer _bb, AllocationFile obj) {
    _bb.order(ByteOrder.LITTLE_ENDIAN);
    return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb));
  }

  public void __init(int _i, ByteBuffer _bb) {
    __reset(_i, _bb);
  }

  /**
   * Returns this so that reader overloads can re-point an existing instance and hand it back in
   * one expression.
   */
  public AllocationFile __assign(int _i, ByteBuffer _bb) {
    __init(_i, _bb);
    return this;
  }

  /**
   * Single-byte fields are masked with 0xFF so they read as 0 to 255: a stored 0xFE gives 254, not
   * -2. An absent field also reads as 0, so a stored 0 and a missing field look the same here.
   */
  public int version() {
    int o = __offset(4);
    return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0;
  }

  /**
   * The full signed 64-bit range is returned unmasked; an absent seed reads as 0L.
   */
  public long seed() {
    int o = __offset(6);
    return o != 0 ? bb.getLong(o + bb_pos) : 0L;
  }

  public int slotStride() {
    int o = __offset(8);
    return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0;
  }

  public int conditionListStride() {
    int o = __offset(10);
    return o != 0 ? bb.get(o + bb_pos) & 0xFF : 0;
  }

  /**
   * Elements are 4-byte offsets, so element j sits j * 4 bytes past the vector start (j = 3 gives
   * 12), and __string follows that offset to the text. j is not checked here; keep it below
   * configKeysLength(), which is 0 when the vector is absent.
   */
  public String configKeys(int j) {
    int o = __offset(12);
    return o != 0 ? __string(__vector(o) + j * 4) : null;
  }

  public int configKeysLength() {
    int o = __offset(12);
    return o != 0 ? __vector_len(o) : 0;
  }

  /**
   * Allocates a new StringVector on every call; the overload that takes obj re-points the given object
   * instead, and returns null when the field is absent, leaving that object untouched.
   */
  public StringVector configKeysVector() {
    return configKeysVector(new StringVector());
  }

  public StringVector configKeysVector(StringVector obj) {
    int o = __offset(12);
    if (o != 0) {
      obj.__assign(__vector(o), 4, bb);
      return obj;
    }
    return null;
  }

  public String configValues(int j) {
    int o = __offset(14);
    return o != 0 ? __string(__vector(o) + j * 4) : null;
  }

  public int configValuesLength() {
    int o = __offset(14);
    return o != 0 ? __vector_len(o) : 0;
  }

  public StringVector configValuesVector() {
    return configValuesVector(new StringVector());
  }

  public StringVector configValuesVector(StringVector obj) {
    int o = __offset(14);
    if (o != 0) {
      obj.__assign(__vector(o), 4, bb);
      return obj;
    }
    return null;
  }

  /**
   * Same 4-byte offset layout as configKeys, read from slot offset 16.
   */
  public String symbols(int j) {
    int o = __offset(16);
    return o != 0 ? __string(__vector(o) + j * 4) : null;
  }

  public int symbolsLength() {
    int o = __offset(16);
    return o != 0 ? __vector_len(o) : 0;
  }

  public StringVector symbolsVector() {
    return symbolsVector(new StringVector());
  }

  public StringVector symbolsVector(StringVector obj) {
    int o = __offset(16);
    if (o != 0) {
      obj.__assign(__vector(o), 4, bb);
      return obj;
    }
    return null;
  }

  /**
   * Each 4-byte element is followed through __indirect to the start of a VersionChunks table, so
   * the returned object reads that nested table inside the same buffer.
   */
  public VersionChunks versions(int j) {
    return versions(new VersionChunks(), j);
  }

  public VersionChunks versions(VersionChunks obj, int j) {
    int o = __offset(18);
    return o != 0 ? obj.__assign(__indirect(__vector(o) + j * 4), bb) : null;
  }

  public int versionsLength() {
    int o = __offset(18);
    return o != 0 ? __vector_len(o) : 0;
  }

  public VersionChunks.Vector versionsVector() {
    return versionsVector(new VersionChunks.Vector());
  }

  public VersionChunks.Vector versionsVector(VersionChunks.Vector obj) {
    int o = __offset(18);
    return o != 0 ? obj.__assign(__vector(o), 4, bb) : null;
  }

  /**
   * Elements are one byte wide, so the index is also the byte offset into the vector; values come
   * back unsigned, 0 to 255.
   */
  public int slotTable(int j) {
    int o = __offset(20);
    return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0;
  }

  public int slotTableLength() {
    int o = __offset(20);
    return o != 0 ? __vector_len(o) : 0;
  }

  public ByteVector slotTableVector() {
    return slotTableVector(new ByteVector());
  }

  public ByteVector slotTableVector(ByteVector obj) {
    int o = __offset(20);
    if (o != 0) {
      obj.__assign(__vector(o), bb);
      return obj;
    }
    return null;
  }

  /**
   * The 20 and 1 are the slot offset and element width also used by slotTable(j); keep them in
   * step if the field moves.
   */
  public ByteBuffer slotTableAsByteBuffer() {
    return __vector_as_bytebuffer(20, 1);
  }

  public ByteBuffer slotTableInByteBuffer(ByteBuffer _bb) {
    return __vector_in_bytebuffer(_bb, 20, 1);
  }

  public int conditionLists(int j) {
    int o = __offset(22);
    return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0;
  }

  public int conditionListsLength() {
    int o = __offset(22);
    return o != 0 ? __vector_len(o) : 0;
  }

  public ByteVector conditionListsVector() {
    return conditionListsVector(new ByteVector());
  }

  public ByteVector conditionListsVector(ByteVector obj) {
    int o = __offset(22);
    if (o != 0) {
      obj.__assign(__vector(o), bb);
      return obj;
    }
    return null;
  }

  public ByteBuffer conditionListsAsByteBuffer() {
    return __vector_as_bytebuffer(22, 1);
  }

  public ByteBuffer conditionListsInByteBuffer(ByteBuffer _bb) {
    return __vector_in_bytebuffer(_bb, 22, 1);
  }

  public int program(int j) {
    int o = __offset(24);
    return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0;
  }

  public int programLength() {
    int o = __offset(24);
    return o != 0 ? __vector_len(o) : 0;
  }

  public ByteVector programVector() {
    return programVector(new ByteVector());
  }

  public ByteVector programVector(ByteVector obj) {
    int o = __offset(24);
    if (o != 0) {
      obj.__assign(__vector(o), bb);
      return obj;
    }
    return null;
  }

  public ByteBuffer programAsByteBuffer() {
    return __vector_as_bytebuffer(24, 1);
  }

  public ByteBuffer programInByteBuffer(ByteBuffer _bb) {
    return __vector_in_bytebuffer(_bb, 24, 1);
  }

  public int allocations(int j) {
    int o = __offset(26);
    return o != 0 ? bb.get(__vector(o) + j * 1) & 0xFF : 0;
  }

  public int allocationsLength() {
    int o = __offset(26);
    return o != 0 ? __vector_len(o) : 0;
  }

  public ByteVector allocationsVector() {
    return allocationsVector(new ByteVector());
  }

  public ByteVector allocationsVector(ByteVector obj) {
    int o = __offset(26);
    if (o != 0) {
      obj.__assign(__vector(o), bb);
      return obj;
    }
    return null;
  }

  public ByteBuffer allocationsAsByteBuffer() {
    return __vector_as_bytebuffer(26, 1);
  }

  public ByteBuffer allocationsInByteBuffer(ByteBuffer _bb) {
    return __vector_in_bytebuffer(_bb, 26, 1);
  }

  /**
   * Adds fields widest first: the 8-byte seed, then the eight 4-byte offsets, then the four
   * single-byte fields, instead of in slot order. Call order does not decide where a reader finds
   * a field, since each add call names its slot. The 12 matches the twelve slots, 0 to 11, filled
   * by the add methods.
   */
  public static int createAllocationFile(FlatBufferBuilder builder,
      int version,
      long seed,
      int slotStride,
      int conditionListStride,
      int configKeysOffset,
      int configValuesOffset,
      int symbolsOffset,
      int versionsOffset,
      int slotTableOffset,
      int conditionListsOffset,
      int programOffset,
      int allocationsOffset) {
    builder.startTable(12);
    AllocationFile.addSeed(builder, seed);
    AllocationFile.addAllocations(builder, allocationsOffset);
    AllocationFile.addProgram(builder, programOffset);
    AllocationFile.addConditionLists(builder, conditionListsOffset);
    AllocationFile.addSlotTable(builder, slotTableOffset);
    AllocationFile.addVersions(builder, versionsOffset);
    AllocationFile.addSymbols(builder, symbolsOffset);
    AllocationFile.addConfigValues(builder, configValuesOffset);
    AllocationFile.addConfigKeys(builder, configKeysOffset);
    AllocationFile.addConditionListStride(builder, conditionListStride);
    AllocationFile.addSlotStride(builder, slotStride);
    AllocationFile.addVersion(builder, version);
    return AllocationFile.endAllocationFile(builder);
  }

  /**
   * The 12 here and in createAllocationFile equals the count of slots 0 to 11; keep both in step
   * with the add methods if a field is added.
   */
  public static void startAllocationFile(FlatBufferBuilder builder) {
    builder.startTable(12);
  }

  /**
   * Only the low 8 bits are kept: 300 becomes 44 and reads back as 44 through version().
   */
  public static void addVersion(FlatBufferBuilder builder, int version) {
    builder.addByte(0, (byte) version, 0);
  }

  public static void addSeed(FlatBufferBuilder builder, long seed) {
    builder.addLong(1, seed, 0L);
  }

  public static void addSlotStride(FlatBufferBuilder builder, int slotStride) {
    builder.addByte(2, (byte) slotStride, 0);
  }

  public static void addConditionListStride(FlatBufferBuilder builder, int conditionListStride) {
    builder.addByte(3, (byte) conditionListStride, 0);
  }

  public static void addConfigKeys(FlatBufferBuilder builder, int configKeysOffset) {
    builder.addOffset(4, configKeysOffset, 0);
  }

  /**
   * Elements go in from the last index down; since the builder fills toward lower addresses, as
   * createChunksVector in VersionChunks shows, data[0] ends up first. Each element is a 4-byte
   * offset, matching the j * 4 stride used by configKeys.
   */
  public static int createConfigKeysVector(FlatBufferBuilder builder, int[] data) {
    builder.startVector(4, data.length, 4);
    for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]);
    return builder.endVector();
  }

  /**
   * After this call the caller writes numElems 4-byte elements, last first, and then closes the
   * vector with builder.endVector(), as createConfigKeysVector does.
   */
  public static void startConfigKeysVector(FlatBufferBuilder builder, int numElems) {
    builder.startVector(4, numElems, 4);
  }

  public static void addConfigValues(FlatBufferBuilder builder, int configValuesOffset) {
    builder.addOffset(5, configValuesOffset, 0);
  }

  public static int createConfigValuesVector(FlatBufferBuilder builder, int[] data) {
    builder.startVector(4, data.length, 4);
    for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]);
    return builder.endVector();
  }

  public static void startConfigValuesVector(FlatBufferBuilder builder, int numElems) {
    builder.startVector(4, numElems, 4);
  }

  public static void addSymbols(FlatBufferBuilder builder, int symbolsOffset) {
    builder.addOffset(6, symbolsOffset, 0);
  }

  public static int createSymbolsVector(FlatBufferBuilder builder, int[] data) {
    builder.startVector(4, data.length, 4);
    for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]);
    return builder.endVector();
  }

  public static void startSymbolsVector(FlatBufferBuilder builder, int numElems) {
    builder.startVector(4, numElems, 4);
  }

  public static void addVersions(FlatBufferBuilder builder, int versionsOffset) {
    builder.addOffset(7, versionsOffset, 0);
  }

  /**
   * Each element must be the offset of a VersionChunks table, since versions(j) follows every
   * element through __indirect.
   */
  public static int createVersionsVector(FlatBufferBuilder builder, int[] data) {
    builder.startVector(4, data.length, 4);
    for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]);
    return builder.endVector();
  }

  public static void startVersionsVector(FlatBufferBuilder builder, int numElems) {
    builder.startVector(4, numElems, 4);
  }

  public static void addSlotTable(FlatBufferBuilder builder, int slotTableOffset) {
    builder.addOffset(8, slotTableOffset, 0);
  }

  /**
   * Both overloads take the raw bytes as they are; the element width of 1 matches the j * 1 stride
   * in slotTable(j).
   */
  public static int createSlotTableVector(FlatBufferBuilder builder, byte[] data) {
    return builder.createByteVector(data);
  }

  public static int createSlotTableVector(FlatBufferBuilder builder, ByteBuffer data) {
    return builder.createByteVector(data);
  }

  /**
   * Width and alignment are 1 here, unlike the 4 used for the string and table vectors.
   */
  public static void startSlotTableVector(FlatBufferBuilder builder, int numElems) {
    builder.startVector(1, numElems, 1);
  }

  public static void addConditionLists(FlatBufferBuilder builder, int conditionListsOffset) {
    builder.addOffset(9, conditionListsOffset, 0);
  }

  public static int createConditionListsVector(FlatBufferBuilder builder, byte[] data) {
    return builder.createByteVector(data);
  }

  public static int createConditionListsVector(FlatBufferBuilder builder, ByteBuffer data) {
    return builder.createByteVector(data);
  }

  public static void startConditionListsVector(FlatBufferBuilder builder, int numElems) {
    builder.startVector(1, numElems, 1);
  }

  public static void addProgram(FlatBufferBuilder builder, int programOffset) {
    builder.addOffset(10, programOffset, 0);
  }

  public static int createProgramVector(FlatBufferBuilder builder, byte[] data) {
    return builder.createByteVector(data);
  }

  public static int createProgramVector(FlatBufferBuilder builder, ByteBuffer data) {
    return builder.createByteVector(data);
  }

  public static void startProgramVector(FlatBufferBuilder builder, int numElems) {
    builder.startVector(1, numElems, 1);
  }

  public static void addAllocations(FlatBufferBuilder builder, int allocationsOffset) {
    builder.addOffset(11, allocationsOffset, 0);
  }

  public static int createAllocationsVector(FlatBufferBuilder builder, byte[] data) {
    return builder.createByteVector(data);
  }

  public static int createAllocationsVector(FlatBufferBuilder builder, ByteBuffer data) {
    return builder.createByteVector(data);
  }

  public static void startAllocationsVector(FlatBufferBuilder builder, int numElems) {
    builder.startVector(1, numElems, 1);
  }

  public static int endAllocationFile(FlatBufferBuilder builder) {
    return builder.endTable();
  }

  /**
   * The two finish variants differ only in the boolean they pass; getRootAsAllocationFile reads
   * the root offset at the buffer's current position and skips nothing before it.
   */
  public static void finishAllocationFileBuffer(FlatBufferBuilder builder, int offset) {
    builder.finish(offset);
  }

  public static void finishSizePrefixedAllocationFileBuffer(FlatBufferBuilder builder, int offset) {
    builder.finishSizePrefixed(offset);
  }

  /**
   * Reads a vector of 4-byte elements that each point to an AllocationFile table; get follows
   * element j through __indirect, and the form taking obj reuses that object instead of
   * allocating.
   */
  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public AllocationFile get(int j) { return get(new AllocationFile(), j); }
    public AllocationFile get(AllocationFile obj, int j) {  return obj.__assign(AllocationFile.__indirect(__element(j), bb), bb); }
  }
}
