package app.whisper.table;

import java.util.Objects;

import k0.d0_2;

import s0.b0_2;

public final class KeyedSlots {
  public final b0_2[] keys;
  public final KeepAliveSupport[] values;
  public final int size;
  public final d0_2 owner;
  public final Object tag;

  public KeyedSlots(b0_2[] keys, KeepAliveSupport[] values, d0_2 owner, Object tag) {
    c3.a_2.m(keys.length == values.length);
    // Keys are kept by reference, unlike values, so writes to the caller's key array do show here.
    this.keys = keys;
    // Own copy, so later changes to the caller's array do not show here.
    this.values = values.clone();
    this.owner = owner;
    this.tag = tag;
    this.size = keys.length;
  }

  // True when both the key and the value at index i equal those of prev.
  public final boolean sameAt(KeyedSlots prev, int i) {
    if (prev == null) return false;
    // Two nulls count as equal; prev must hold at least i + 1 slots.
    return Objects.equals(keys[i], prev.keys[i]) && Objects.equals(values[i], prev.values[i]);
  }

  public final boolean isPresent(int i) {
    return keys[i] != null;
  }
}
