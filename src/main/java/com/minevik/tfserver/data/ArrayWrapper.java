package com.minevik.tfserver.data;

import com.minevik.tfserver.datastream.DataArray;

/**
 * One n-dimensional array in its wire form. Not final: a caller of ModelHandler.run names the
 * subclass it wants its outputs as, and the handler builds it through the DataArray constructor.
 */
public class ArrayWrapper {
  private final DataArray array;

  public ArrayWrapper(DataArray array) {
    this.array = array;
  }

  public DataArray getArray() {
    return array;
  }
}
