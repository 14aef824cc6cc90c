/*
 * Serves two gRPC calls, one request with one response and a stream of requests, by passing each
 * request to answer. answer picks a handler from the shared map by the sample's model name and
 * version, wraps the inputs and runs the handler. It then turns the handler's outputs or its
 * failure into a Response. The map is built before the service and is only read here.
 */
package com.minevik.tfserver;

import com.minevik.tfserver.data.ArrayWrapper;
import com.minevik.tfserver.data.Sample;
import com.minevik.tfserver.datastream.RequestInfo;
import com.minevik.tfserver.datastream.Response;
import com.minevik.tfserver.datastream.Status;
import com.minevik.tfserver.datastream.TfServiceGrpc;
import com.minevik.tfserver.model.handler.ModelHandler;
import io.grpc.stub.StreamObserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers every request with a Response, failures included, so that one bad request neither ends
 * a stream nor the server.
 */
public class TfServiceImpl extends TfServiceGrpc.TfServiceImplBase {
  private static final Logger LOG = Logger.getLogger(TfServiceImpl.class.getName());

  private final Map<String, ModelHandler> handlers;

  /**
   * The handlers are keyed by "name/version", the two fields of a request's sample that pick one.
   */
  public TfServiceImpl(Map<String, ModelHandler> handlers) {
    this.handlers = handlers;
  }

  @Override
  public void request(RequestInfo request, StreamObserver<Response> responseObserver) {
    // A unary call gets exactly one Response, success or failure, and then completes.
    responseObserver.onNext(answer(request));
    responseObserver.onCompleted();
  }

  @Override
  public StreamObserver<RequestInfo> requestStream(StreamObserver<Response> responseObserver) {
    return new StreamObserver<RequestInfo>() {
      @Override
      public void onNext(RequestInfo request) {
        // Requests on a stream are answered one by one in arrival order, and because answer
        // returns failures instead of throwing, the stream stays open after a bad request.
        responseObserver.onNext(answer(request));
      }

      @Override
      public void onError(Throwable t) {
        LOG.log(Level.WARNING, "request stream failed", t);
      }

      @Override
      public void onCompleted() {
        // The response stream completes once the client half-closes, after every earlier request
        // has been answered.
        responseObserver.onCompleted();
      }
    };
  }

  private Response answer(RequestInfo request) {
    String trace = request.getParam().getTrace();
    com.minevik.tfserver.datastream.Sample sample = request.getSample();
    // The key is built the same way as the server's keys from directory names, so name "demo" and
    // version "1" give "demo/1".
    String model = sample.getModelName() + "/" + sample.getModelVersion();
    ModelHandler handler = handlers.get(model);
    if (handler == null) {
      LOG.warning(trace + ": no model " + model);
      // Code -1 means that no handler matched the key.
      return failure(-1, "no model " + model);
    }
    Map<String, ArrayWrapper> inputs = new LinkedHashMap<>();
    // A LinkedHashMap keeps the inputs in the order the request map yields them.
    sample.getInputsMap().forEach((name, array) -> inputs.put(name, new ArrayWrapper(array)));
    try {
      Map<String, ArrayWrapper> outputs =
              handler.run(new Sample(sample.getSignatureName(), inputs), ArrayWrapper.class);
      // Code 0 marks success, and each output is added under its own name.
      Response.Builder response = Response.newBuilder().setStatus(Status.newBuilder().setCode(0));
      outputs.forEach((name, output) -> response.putData(name, output.getArray()));
      return response.build();
    } catch (InterruptedException | RuntimeException e) {
      LOG.log(Level.WARNING, trace + ": " + model + " failed", e);
      // Code -2 means the run failed; String.valueOf turns a missing message into the text "null",
      // since a protobuf setter does not accept null.
      return failure(-2, String.valueOf(e.getMessage()));
    }
  }

  private static Response failure(int code, String des) {
    return Response.newBuilder().setStatus(Status.newBuilder().setCode(code).setDes(des)).build();
  }
}
