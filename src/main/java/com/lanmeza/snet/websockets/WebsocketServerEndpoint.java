/*
 * Declares an empty public class with no members of its own.
 */
package com.lanmeza.snet.websockets;

public class WebsocketServerEndpoint {

}
