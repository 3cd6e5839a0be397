/*
 * Joins the multicast group at groupIp on groupPort and blocks, printing each datagram's text and
 * sender address. It leaves the loop only when receive throws IOException. Try-with-resources then
 * closes the socket.
 */
package com.cyvaza.wireless.util.notify;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MulticastServer {
    private String groupIp;                        //组播组IP
    private int groupPort;                        //组播组port

    //加入组播组，侦听数据。
    public void MulticastAccept(){
        try(MulticastSocket multicastSocket = new MulticastSocket(groupPort)){//用此MulticastSocket对象来侦听接收组播物。
            InetAddress group = InetAddress.getByName(groupIp);//获取组播组IP地址对象。
            multicastSocket.joinGroup(group);//用MulticastSocket对象加入一个组播地址中去。
            // Datagrams longer than 50 bytes are truncated to this buffer size.
            byte[] data = new byte[50];
            DatagramPacket packet = new DatagramPacket(data,data.length);//创建一个可以接受数据的包。
            while(true){
                try{
                    multicastSocket.receive(packet);//接收数据，此刻处于阻塞状态，直到有数据。
                    packet.getData();
                    // Decodes only getLength() bytes, so leftover bytes from an earlier, longer
                    // datagram in the reused buffer are not printed.
                    System.out.println(new String(data, 0, packet.getLength())+packet.getAddress());
                }catch(IOException ex){
                    ex.printStackTrace();//停止侦听，关闭socket
                    break;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
