// Stand-in for the gateway's API type of this name; the gateway's container supplies the real one.
package com.ge.dspmicro.machinegateway.types;

public class PEnvelope {

    final Double value;

    public PEnvelope(Double measure) {
        this.value = measure;
    }
}
