package com.minevik.tfserver.data;

import java.util.Map;

/**
 * What a handler runs. The model name and version are left out because they only pick the
 * handler, which is the server's business.
 */
public class Sample {
  private final String signatureName;
  private final Map<String, ArrayWrapper> inputs;

  public Sample(String signatureName, Map<String, ArrayWrapper> inputs) {
    this.signatureName = signatureName;
    this.inputs = inputs;
  }

  public String getSignatureName() {
    return signatureName;
  }

  public Map<String, ArrayWrapper> getInputs() {
    return inputs;
  }
}
