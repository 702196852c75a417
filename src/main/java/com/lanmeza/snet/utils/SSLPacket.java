/*
 * A Packet for ClientConnection connections: construction wires it exactly like Packet, then asks
 * for a JKS key store and logs at SEVERE level if that type is unavailable.
 */
package com.lanmeza.snet.utils;

import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.snet.ClientConnection;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSLPacket extends Packet {

    public SSLPacket(ClientConnection conn, FastFrpListener<Packet<ClientConnection>, Packet.Events> listener) {
        super(conn, listener);
        try {
            KeyStore.getInstance("JKS");
        } catch (KeyStoreException ex) {
            Logger.getLogger(SSLPacket.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
