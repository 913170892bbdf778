/*
 * Wraps a PeerListener and forwards each call to one of its callbacks. The two subnet methods
 * first bundle the address, router and the two l1/l2 addresses into an AddressConfig, then pair it
 * with the key and name in a Peer before handing it on.
 */
package com.lantarex.dhcp;

import java.net.Inet4Address;

import unnamed.AddressConfig;
import unnamed.Peer;
import unnamed.PeerListener;

public class DhcpServerAdapter {

    DhcpServerAdapter(PeerListener server) {
        this.server = server;
    }
    
    protected void stop() {
        server.onStart();
    }

    protected void reportError(int error) {
        server.onEvent(error);
    }

    protected void configure(String name, int state, String address) {
        server.onMessage(name, state, address);
    }

    /**
     * A new AddressConfig and Peer are built on every call; the adapter keeps no state besides the
     * listener, so add and remove calls are independent.
     */
    protected void addSubnet(String key, Inet4Address name, Inet4Address address, Inet4Address router, Inet4Address l1, Inet4Address l2) {
        AddressConfig config = new AddressConfig(address,router,l1,l2);
        Peer peer = new Peer(key,name,config);
        server.onPeerAdded(peer);
    }

    protected void removeSubnet(String key, Inet4Address name, Inet4Address address, Inet4Address router, Inet4Address l1, Inet4Address l2) {
        AddressConfig config = new AddressConfig(address,router,l1,l2);
        Peer peer = new Peer(key,name,config);
        server.onPeerRemoved(peer);
    }
    
    private final PeerListener server;
}
