// Stand-in for the gateway's API type of this name; the gateway's container supplies the real one.
package com.ge.dspmicro.river.api;

public class TransferStatus {
}
