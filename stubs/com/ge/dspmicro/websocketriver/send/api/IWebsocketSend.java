// Stand-in for the gateway's API type of this name; the gateway's container supplies the real one.
package com.ge.dspmicro.websocketriver.send.api;

import java.io.IOException;

/** The websocket river: sends each request's data on. */
public interface IWebsocketSend {

    void send(WebSocketRiverRequest request) throws IOException;
}
