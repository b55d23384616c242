// Stand-in for the gateway's API type of this name; the gateway's container supplies the real one.
package com.ge.dspmicro.machinegateway.types;

public class PTimestamp {

    final Long milliseconds;

    public PTimestamp(Long milliseconds) {
        this.milliseconds = milliseconds;
    }
}
