/*
 * Sends commands as JSON datagrams to the multicast group and port the receiver listens on, over
 * the loopback interface. afterPropertiesSet must have run before send, since it creates the
 * socket and resolves the group. Each command goes out three times, and the receiver drops the
 * copies that share a uniqueReferenceId within 5 seconds.
 */
package com.syvira.tac.common.communication;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.common.AgentCondition;
import com.syvira.tac.common.communication.commands.BaseCommand;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(AgentCondition.class)
public class MulticastCommandSender implements DisposableBean, InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(MulticastCommandSender.class);

    private MulticastSocket socket;
    private InetAddress group;
    private byte[] buf;

    private ObjectMapper objectMapper = new ObjectMapper();

    @Value("${multicast.address:224.0.0.1}")
    private String multicastAddress = "224.0.0.1";
    @Value("${multicast.port:13025}")
    private int port = 13025;

    @Override
    public void afterPropertiesSet() throws Exception {
        group = InetAddress.getByName(multicastAddress);
        // No port is bound, since this socket only sends.
        socket = new MulticastSocket();
        socket.setSendBufferSize(65536);

        // Loopback only, because the receiver accepts packets only from loopback source addresses.
        NetworkInterface loopbackInterface = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        socket.setNetworkInterface(loopbackInterface);

        logger.info("MulticastCommandSender initialized with address: {} and port: {}", multicastAddress, port);
    }

    public void send(BaseCommand command) throws Exception {
        String message = objectMapper.writeValueAsString(command);
        // Encoded with the platform default charset, matching the receiver's decoding.
        byte[] buf = message.getBytes();
        // One packet addressed to the group and port is reused for all three sends.
        DatagramPacket packet = new DatagramPacket(buf, buf.length, group, port);

        // Send the packet multiple times
        for (int i = 0; i < 3; i++) { // Adjust the number of retries as needed
            // Any send failure propagates to the caller and skips the remaining copies.
            socket.send(packet);
            logger.info("Sent command: {} (attempt {})", command.getCommandName(), i + 1);
        }
    }

    public void close() {
        // Guarded so that close can run twice, or after an init that failed before the socket
        // existed.
        if (socket != null && !socket.isClosed()) {
            socket.close();
            logger.info("MulticastCommandSender socket closed");
        }
    }

    @Override
    public void destroy() throws Exception {
        close();
    }
}
