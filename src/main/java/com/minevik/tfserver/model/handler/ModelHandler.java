/*
 * Declares a closeable model contract: load a model from a path with an executor pool and
 * properties, then run a Sample into string-keyed ArrayWrapper outputs.
 */
package com.minevik.tfserver.model.handler;

import com.minevik.tfserver.data.ArrayWrapper;
import com.minevik.tfserver.data.Sample;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

public interface ModelHandler extends Closeable {
  void load(ExecutorService pool, String path, Properties config) throws IOException;
  /**
   * outputT names the ArrayWrapper subtype requested for the returned outputs.
   */
  Map<String, ArrayWrapper> run(Sample data, Class<? extends ArrayWrapper> outputT) throws InterruptedException;
}
