/*
 * Sends one UDP datagram with a fixed text payload to the multicast group at groupIp:groupPort. It
 * opens a new socket per call and try-with-resources closes it. Any exception, including a failed
 * address lookup, is caught without output.
 */
package com.cyvaza.wireless.util.notify;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MulticastClient {
    private String groupIp;                                //组播组IP

    private int groupPort;                                //组播组port

    //向组播组发送一次消息
    public void MulticastSend() {

        try (MulticastSocket multicastSocket = new MulticastSocket()) {//使用多播类进行通信，用完关闭。
            InetAddress group = InetAddress.getByName(groupIp);//获取组播组IP地址对象。
            //此次要传送的数据
            String msg = "数据";
            // getBytes uses the platform default charset, so the receiver must decode with the
            // same charset.
            byte[] data = msg.getBytes();
            DatagramPacket packet = new DatagramPacket(data, data.length, group, groupPort);//此处的group与groupPort分别为某一组播组的组地址及它所侦听的端口号
            try {

                multicastSocket.send(packet);
                System.out.println("send ok");
            } catch (Exception eio) {
            }
        } catch (Exception e) {
        }
    }
}
