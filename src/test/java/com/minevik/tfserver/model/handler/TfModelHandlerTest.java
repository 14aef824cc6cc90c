/*
 * Tests TfModelHandler directly against a SavedModel exported into a temporary folder before each
 * test. It also gives the server test its helpers for exporting that model and building wire
 * arrays. runsEveryKind sends one input of every supported type through the "kinds" signature and
 * expects each back unchanged, beside the doubled float. failsWithTheReason checks that failures
 * leave run as an IllegalStateException with a useful message.
 */
package com.minevik.tfserver.model.handler;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tensorflow.Graph;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.Session;
import org.tensorflow.SessionFunction;
import org.tensorflow.Signature;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.op.math.Mul;
import org.tensorflow.types.TBool;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TFloat64;
import org.tensorflow.types.TInt32;
import org.tensorflow.types.TInt64;
import org.tensorflow.types.TString;
import org.tensorflow.types.TUint8;
import org.tensorflow.types.family.TType;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class TfModelHandlerTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * One thread is enough, since each run call waits for its own result.
   */
  private final ExecutorService pool = Executors.newSingleThreadExecutor();
  private final TfModelHandler handler = new TfModelHandler();

  /**
   * Exports a SavedModel, so no model file needs to be committed. Its default signature doubles
   * the float input "float"; the signature "kinds" does the same and also gives back an input of
   * every other kind under the name of its tensor type.
   */
  public static void exportModel(File dir) throws Exception {
    try (Graph graph = new Graph(); Session session = new Session(graph)) {
      Ops tf = Ops.create(graph);
      // The float placeholder feeds both signatures, so "float" is doubled whichever signature is
      // called.
      Placeholder<TFloat32> x = tf.placeholder(TFloat32.class);
      // Multiplying by the constant 2 is the model's only arithmetic.
      Mul<TFloat32> doubled = tf.math.mul(x, tf.constant(2f));
      Signature.Builder kinds =
              Signature.builder("kinds").input("float", x).output("float", doubled);
      // Each other type gets its own placeholder and an identity, so its output equals its input,
      // and both carry the type's simple name, such as "TInt32".
      for (Class<? extends TType> type : List.of(TFloat64.class, TInt32.class, TUint8.class,
              TString.class, TInt64.class, TBool.class)) {
        Placeholder<? extends TType> input = tf.placeholder(type);
        kinds.input(type.getSimpleName(), input).output(type.getSimpleName(), tf.identity(input));
      }
      // A builder without a key gets the default key, which an empty signature name selects.
      Signature.Builder standard = Signature.builder().input("float", x).output("float", doubled);
      SavedModelBundle.exporter(dir.getPath()).withFunctions(
              SessionFunction.create(standard.build(), session),
              SessionFunction.create(kinds.build(), session)).export();
    }
  }

  /**
   * Packs the message into an Any and appends each given dimension, so array(1, floats(1, 2), 2)
   * is a float array of shape [2].
   */
  public static DataArray array(int typeNum, Message data, int... shape) {
    DataArray.Builder array = DataArray.newBuilder().setTypeNum(typeNum).setData(Any.pack(data));
    for (int dimension : shape) {
      array.addShape(dimension);
    }
    return array.build();
  }

  public static FloatArray floats(float... values) {
    FloatArray.Builder data = FloatArray.newBuilder();
    for (float value : values) {
      data.addData(value);
    }
    return data.build();
  }

  @Before
  public void load() throws Exception {
    File dir = folder.newFolder("model");
    exportModel(dir);
    // Empty properties leave the default tags in place.
    handler.load(pool, dir.getPath(), new Properties());
  }

  @After
  public void close() {
    handler.close();
    pool.shutdown();
  }

  @Test
  public void runsEveryKind() throws Exception {
    // The type numbers are TensorFlow DataType values matching each message kind, for example 2
    // for doubles and 9 for 64-bit integers; the bytes -56 and -1 stand for the unsigned values
    // 200 and 255, and 1L << 40 checks a value beyond the int range.
    Map<String, DataArray> identities = Map.of(
            "TFloat64", array(2, DoubleArray.newBuilder().addData(1.5).addData(-2).build(), 2, 1),
            "TInt32", array(3, Int32Array.newBuilder().addAllData(List.of(1, 2, 3, 4)).build(),
                    2, 2),
            "TUint8", array(4, UInt8Array.newBuilder()
                    .setData(ByteString.copyFrom(new byte[]{0, 1, -56, -1})).build(), 2, 2),
            "TString", array(7, StringArray.newBuilder().addData("a").addData("b").build(), 1, 2),
            "TInt64", array(9, Int64Array.newBuilder().addData(1L << 40).addData(-1).build(), 2, 1),
            "TBool", array(10, BoolArray.newBuilder().addData(true).addData(false).build(), 1, 2));
    Map<String, ArrayWrapper> inputs = new HashMap<>();
    identities.forEach((name, array) -> inputs.put(name, new ArrayWrapper(array)));
    // Six values in shape 2 by 3 test a two-dimensional float input.
    inputs.put("float", new ArrayWrapper(array(1, floats(1, 2, 3, 4, 5, 6), 2, 3)));

    Map<String, ArrayWrapper> outputs =
            handler.run(new Sample("kinds", inputs), ArrayWrapper.class);

    // Each float is doubled and the shape is kept, so 1 to 6 become 2 to 12.
    assertEquals(array(1, floats(2, 4, 6, 8, 10, 12), 2, 3), outputs.get("float").getArray());
    identities.forEach((name, array) -> assertEquals(name, array, outputs.get(name).getArray()));
    // Six identity outputs plus the doubled float make seven, so no extra output comes back.
    assertEquals(7, outputs.size());
  }

  @Test
  public void failsWithTheReason() {
    Map<String, ArrayWrapper> one = Map.of("float", new ArrayWrapper(array(1, floats(1), 1)));
    // "unknown" names no signature in the model, so the lookup in call fails and run rethrows the
    // failure as an IllegalStateException.
    assertThrows(IllegalStateException.class,
            () -> handler.run(new Sample("unknown", one), ArrayWrapper.class));

    Map<String, ArrayWrapper> mismatched = Map.of("float", new ArrayWrapper(
            array(1, DoubleArray.newBuilder().addData(1.0).build(), 1)));
    // The empty signature name picks the default signature, and doubles under the float type
    // number fail the unpack check.
    IllegalStateException e = assertThrows(IllegalStateException.class,
            () -> handler.run(new Sample("", mismatched), ArrayWrapper.class));
    // The message comes from the cause, which names the input "float".
    assertTrue(e.getMessage(), e.getMessage().contains("float"));
  }
}
