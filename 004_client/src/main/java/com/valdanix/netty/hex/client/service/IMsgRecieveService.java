/*
 * A callback contract with one method, invoked with each received IMsg.
 */
package com.valdanix.netty.hex.client.service;

import com.valdanix.das.msg.IMsg;

public interface IMsgRecieveService {

    void onReceive(IMsg msg);
}
