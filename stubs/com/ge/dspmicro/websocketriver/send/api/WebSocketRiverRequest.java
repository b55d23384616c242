// Stand-in for the gateway's API type of this name; the gateway's container supplies the real one.
package com.ge.dspmicro.websocketriver.send.api;

import java.io.InputStream;

public class WebSocketRiverRequest {

    private InputStream data;

    public void setData(InputStream data) {
        this.data = data;
    }

    public InputStream getData() {
        return data;
    }
}
