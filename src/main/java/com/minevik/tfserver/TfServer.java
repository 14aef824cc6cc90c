package com.minevik.tfserver;

import com.minevik.tfserver.model.handler.ModelHandler;
import com.minevik.tfserver.model.handler.TfModelHandler;
import io.grpc.Server;
import io.grpc.ServerBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the gRPC server that serves every model under model.dir.
 */
public final class TfServer {
  private static final Logger LOG = Logger.getLogger(TfServer.class.getName());

  private TfServer() {
  }

  /**
   * The one argument is the properties file; the server runs until the JVM is stopped.
   */
  public static void main(String[] args) throws IOException, InterruptedException {
    Properties config = new Properties();
    try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
      config.load(reader);
    }
    start(config).awaitTermination();
  }

  /**
   * Loads every model directory model.dir/name/version and starts serving them on port; kept apart
   * from main so that a test can start the server on port 0. The same config goes to every
   * handler, which reads its own keys from it.
   */
  static Server start(Properties config) throws IOException {
    ExecutorService pool =
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    Map<String, ModelHandler> handlers = new TreeMap<>();
    for (File name : new File(config.getProperty("model.dir")).listFiles(File::isDirectory)) {
      for (File version : name.listFiles(File::isDirectory)) {
        ModelHandler handler = new TfModelHandler();
        handler.load(pool, version.getPath(), config);
        handlers.put(name.getName() + "/" + version.getName(), handler);
      }
    }
    Server server = ServerBuilder.forPort(Integer.parseInt(config.getProperty("port")))
            .addService(new TfServiceImpl(handlers))
            .build()
            .start();
    LOG.info("serving " + handlers.keySet() + " on port " + server.getPort());
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      server.shutdown();
      for (ModelHandler handler : handlers.values()) {
        try {
          handler.close();
        } catch (IOException e) {
          LOG.log(Level.WARNING, "could not release a model", e);
        }
      }
      pool.shutdown();
    }));
    return server;
  }
}
