/*
 * Runs one loaded TensorFlow SavedModel for each request. load opens the bundle and keeps the
 * shared pool, and run hands the work to that pool and waits for it. call converts each wire input
 * to a tensor, calls the chosen signature and converts each output tensor back to a DataArray
 * wrapped in the caller's class. toTensor and toArray mirror each other over the same seven
 * element types, so an array sent in comes back with the same type_num, shape and data. load must
 * come before run and close.
 */
package com.minevik.tfserver.model.handler;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.minevik.tfserver.data.ArrayWrapper;
import com.minevik.tfserver.data.Sample;
import com.minevik.tfserver.datastream.BoolArray;
import com.minevik.tfserver.datastream.DataArray;
import com.minevik.tfserver.datastream.DoubleArray;
import com.minevik.tfserver.datastream.FloatArray;
import com.minevik.tfserver.datastream.Int32Array;
import com.minevik.tfserver.datastream.Int64Array;
import com.minevik.tfserver.datastream.StringArray;
import com.minevik.tfserver.datastream.UInt8Array;
import org.tensorflow.Result;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.SessionFunction;
import org.tensorflow.Signature;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.NdArray;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.DataType;
import org.tensorflow.types.TBool;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TFloat64;
import org.tensorflow.types.TInt32;
import org.tensorflow.types.TInt64;
import org.tensorflow.types.TString;
import org.tensorflow.types.TUint8;
import org.tensorflow.types.family.TType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

/**
 * Runs a TensorFlow SavedModel. A DataArray's type_num is TensorFlow's own DataType number, so
 * the wire types map one to one onto tensor types.
 */
public class TfModelHandler implements ModelHandler {
  /**
   * Shared with every other handler and set by load.
   */
  private ExecutorService pool;
  /**
   * Set by load and released by close.
   */
  private SavedModelBundle bundle;

  /**
   * The tags pick the meta graph inside the SavedModel; "serve" is the one exported for serving.
   */
  @Override
  public void load(ExecutorService pool, String path, Properties config) {
    this.pool = pool;
    String tags = config.getProperty("tags", SavedModelBundle.DEFAULT_TAG);
    // The tag list is split on commas and the spaces around them are dropped, so "serve, gpu"
    // gives "serve" and "gpu".
    bundle = SavedModelBundle.load(path, tags.trim().split("\\s*,\\s*"));
  }

  /**
   * The work runs on the shared pool so that the number of concurrent model runs stays bounded by
   * the pool, whatever the number of callers.
   */
  @Override
  public Map<String, ArrayWrapper> run(Sample data, Class<? extends ArrayWrapper> outputT)
          throws InterruptedException {
    try {
      // The caller blocks until a pool thread has finished the run.
      return pool.submit(() -> call(data, outputT)).get();
    } catch (ExecutionException e) {
      // The cause's message becomes the new message, so a client sees the reason itself, such as
      // "input float does not hold a FloatArray", and not the wrapper's text.
      throw new IllegalStateException(e.getCause().getMessage(), e.getCause());
    }
  }

  @Override
  public void close() {
    bundle.close();
  }

  private Map<String, ArrayWrapper> call(Sample data, Class<? extends ArrayWrapper> outputT)
          throws Exception {
    // An empty signature name selects the default signature.
    String signature = data.getSignatureName().isEmpty()
            ? Signature.DEFAULT_KEY : data.getSignatureName();
    SessionFunction function = bundle.function(signature);
    // Tensors go into this map as they are made, so the finally block closes each one that was
    // built, even when a later input fails to convert.
    Map<String, Tensor> inputs = new LinkedHashMap<>();
    try {
      for (Map.Entry<String, ArrayWrapper> input : data.getInputs().entrySet()) {
        inputs.put(input.getKey(), toTensor(input.getKey(), input.getValue().getArray()));
      }
      // Closing the result closes every output tensor.
      try (Result result = function.call(inputs)) {
        Map<String, ArrayWrapper> outputs = new LinkedHashMap<>();
        for (Map.Entry<String, Tensor> output : result) {
          // outputT needs a public constructor that takes a DataArray, and each output tensor is
          // converted while the result is still open.
          outputs.put(output.getKey(), outputT.getConstructor(DataArray.class)
                  .newInstance(toArray(output.getValue())));
        }
        return outputs;
      }
    } finally {
      // This runs after the result has been closed, so the inputs outlive the call that reads
      // them.
      inputs.values().forEach(Tensor::close);
    }
  }

  private static Tensor toTensor(String name, DataArray array)
          throws InvalidProtocolBufferException {
    // Each wire dimension is read as an unsigned 32-bit value and widened to long.
    Shape shape = Shape.of(array.getShapeList().stream()
            .mapToLong(Integer::toUnsignedLong).toArray());
    Any data = array.getData();
    // type_num picks the tensor type, and unpack checks that the Any holds the matching message
    // kind.
    return switch (array.getTypeNum()) {
      case DataType.DT_FLOAT_VALUE ->
              tensor(TFloat32.class, shape, unpack(name, data, FloatArray.class).getDataList());
      case DataType.DT_DOUBLE_VALUE ->
              tensor(TFloat64.class, shape, unpack(name, data, DoubleArray.class).getDataList());
      case DataType.DT_INT32_VALUE ->
              tensor(TInt32.class, shape, unpack(name, data, Int32Array.class).getDataList());
      // Unsigned bytes arrive as a single bytes field, not as a repeated list, and become the
      // tensor's data.
      case DataType.DT_UINT8_VALUE -> TUint8.tensorOf(shape, DataBuffers.of(
              unpack(name, data, UInt8Array.class).getData().toByteArray(), true, false));
      case DataType.DT_STRING_VALUE -> TString.tensorOf(shape, DataBuffers.ofObjects(
              unpack(name, data, StringArray.class).getDataList().toArray(new String[0])));
      case DataType.DT_INT64_VALUE ->
              tensor(TInt64.class, shape, unpack(name, data, Int64Array.class).getDataList());
      case DataType.DT_BOOL_VALUE ->
              tensor(TBool.class, shape, unpack(name, data, BoolArray.class).getDataList());
      // This reaches the client as a failed run that carries this message.
      default -> throw new IllegalArgumentException(
              "input " + name + " has unsupported type_num " + array.getTypeNum());
    };
  }

  private static <M extends Message> M unpack(String name, Any data, Class<M> type)
          throws InvalidProtocolBufferException {
    // Checking the packed type first gives an error that names the input instead of a parse
    // failure; a double array sent with the float type number fails here.
    if (!data.is(type)) {
      throw new IllegalArgumentException(
              "input " + name + " does not hold a " + type.getSimpleName());
    }
    return data.unpack(type);
  }

  /**
   * Boxed values are copied as objects, which every numeric and boolean tensor type accepts.
   */
  @SuppressWarnings("unchecked")
  private static <V, T extends TType & NdArray<V>> T tensor(Class<T> type, Shape shape,
          List<V> values) {
    // Tensor.of allocates a tensor of the given shape, and the initializer copies the values into
    // it in list order.
    return Tensor.of(type, shape, t -> t.copyFrom(DataBuffers.ofObjects((V[]) values.toArray())));
  }

  private static DataArray toArray(Tensor tensor) {
    // The tensor's own data type picks the message kind, mirroring the switch in toTensor.
    Message data = switch (tensor.dataType()) {
      case DT_FLOAT -> FloatArray.newBuilder().addAllData(values(tensor)).build();
      case DT_DOUBLE -> DoubleArray.newBuilder().addAllData(values(tensor)).build();
      case DT_INT32 -> Int32Array.newBuilder().addAllData(values(tensor)).build();
      case DT_UINT8 -> {
        // size is the element count, and each uint8 element takes one byte.
        byte[] bytes = new byte[(int) tensor.size()];
        ((TUint8) tensor).copyTo(DataBuffers.of(bytes, false, false));
        yield UInt8Array.newBuilder().setData(ByteString.copyFrom(bytes)).build();
      }
      case DT_STRING -> StringArray.newBuilder().addAllData(values(tensor)).build();
      case DT_INT64 -> Int64Array.newBuilder().addAllData(values(tensor)).build();
      case DT_BOOL -> BoolArray.newBuilder().addAllData(values(tensor)).build();
      default -> throw new IllegalStateException(
              "output type " + tensor.dataType() + " is not supported");
    };
    // type_num is the DataType number, so the array can be sent back in and decodes to the same
    // type.
    DataArray.Builder array = DataArray.newBuilder()
            .setTypeNum(tensor.dataType().getNumber())
            .setData(Any.pack(data));
    for (long dimension : tensor.shape().asArray()) {
      // Each dimension is narrowed from long to int for the wire.
      array.addShape((int) dimension);
    }
    return array.build();
  }

  @SuppressWarnings("unchecked")
  private static <V> List<V> values(Tensor tensor) {
    // streamOfObjects yields every element boxed, in element order.
    return ((NdArray<V>) tensor).streamOfObjects().toList();
  }
}
