/*
 * Starts the real server on a free port with one exported model under models/demo/1, connects over
 * plaintext, and checks the unary call, the stream and the failure answers end to end. Each test
 * gets a fresh model folder, server and channel.
 */
package com.minevik.tfserver;

import com.minevik.tfserver.datastream.DataArray;
import com.minevik.tfserver.datastream.DoubleArray;
import com.minevik.tfserver.datastream.RequestInfo;
import com.minevik.tfserver.datastream.Response;
import com.minevik.tfserver.datastream.Sample;
import com.minevik.tfserver.datastream.TfServiceGrpc;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Server;
import io.grpc.stub.BlockingClientCall;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Properties;

import static com.minevik.tfserver.model.handler.TfModelHandlerTest.array;
import static com.minevik.tfserver.model.handler.TfModelHandlerTest.exportModel;
import static com.minevik.tfserver.model.handler.TfModelHandlerTest.floats;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class TfServerTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private Server server;
  private ManagedChannel channel;

  @Before
  public void start() throws Exception {
    // Creates models/demo/1, the name and version layout that start scans for.
    exportModel(folder.newFolder("models", "demo", "1"));
    Properties config = new Properties();
    // Port 0 lets the system choose a free port, which getPort then reports.
    config.setProperty("port", "0");
    config.setProperty("model.dir", folder.getRoot() + "/models");
    server = TfServer.start(config);
    channel =
            ManagedChannelBuilder.forAddress("localhost", server.getPort()).usePlaintext().build();
  }

  @After
  public void stop() {
    channel.shutdownNow();
    server.shutdownNow();
  }

  /**
   * Only the model name, the version and the "float" input are set; the empty signature name
   * selects the default signature, which doubles its input.
   */
  private static RequestInfo request(String version, DataArray input) {
    return RequestInfo.newBuilder().setSample(Sample.newBuilder()
            .setModelName("demo").setModelVersion(version).putInputs("float", input)).build();
  }

  @Test
  public void requestDoubles() {
    Response response =
            TfServiceGrpc.newBlockingStub(channel).request(request("1", array(1, floats(1, 2), 2)));
    assertEquals(0, response.getStatus().getCode());
    // Shape 2 with the values 1 and 2 doubles to 2 and 4, keeping the same shape and type.
    assertEquals(array(1, floats(2, 4), 2), response.getDataOrThrow("float"));
  }

  @Test
  public void requestStreamAnswersInOrder() throws Exception {
    BlockingClientCall<RequestInfo, Response> call =
            TfServiceGrpc.newBlockingV2Stub(channel).requestStream();
    call.write(request("1", array(1, floats(1), 1)));
    call.write(request("1", array(1, floats(3), 1)));
    // Half-closing lets the server complete the stream after both answers.
    call.halfClose();
    // Answers arrive in request order: 1 doubles to 2, then 3 doubles to 6.
    assertEquals(array(1, floats(2), 1), call.read().getDataOrThrow("float"));
    assertEquals(array(1, floats(6), 1), call.read().getDataOrThrow("float"));
    // No third response follows the two answers.
    assertFalse(call.hasNext());
  }

  @Test
  public void failuresAreAnswered() {
    TfServiceGrpc.TfServiceBlockingStub stub = TfServiceGrpc.newBlockingStub(channel);
    // Version 2 was never exported, so the key "demo/2" has no handler and the code is -1.
    assertEquals(-1, stub.request(request("2", array(1, floats(1), 1))).getStatus().getCode());
    // Doubles packed under type_num 1, the float type, fail the unpack check in the handler.
    DataArray mismatched = array(1, DoubleArray.newBuilder().addData(1).build(), 1);
    Response failed = stub.request(request("1", mismatched));
    assertEquals(-2, failed.getStatus().getCode());
    assertEquals("input float does not hold a FloatArray", failed.getStatus().getDes());
    // A good request after the failures still succeeds, which shows the server kept running.
    assertEquals(0, stub.request(request("1", array(1, floats(1), 1))).getStatus().getCode());
  }
}
