/*
 * Checks that MulticastCommandReceiver hands the IProcessCommand bean only the command sent
 * through MulticastCommandSender. A command sent from this machine's non-loopback IPv4 address is
 * ignored. The receiver finds the processor in a Spring context set on it by reflection, and both
 * ends use the same derived port.
 */
package com.syvira.tac.common.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.communication.commands.BaseCommand;
import com.syvira.tac.common.communication.commands.IProcessCommand;
import com.syvira.tac.common.communication.commands.PauseAllExecutionsCommand;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

class MulticastCommandReceiverTest {

	@Test
	void onlyCommandsSentOnThisMachinesLoopbackAreProcessed() throws Exception {
		// Takes the first IPv4 address of any interface whose name does not start with "lo";
		// without one the test is skipped.
		InetAddress lan = NetworkInterface.networkInterfaces().filter(n -> !n.getName().startsWith("lo"))
				.flatMap(NetworkInterface::inetAddresses).filter(a -> a instanceof Inet4Address).findFirst().orElse(null);
		assumeTrue(lan != null, "no network address besides loopback");
		// The test thread polls this list while commands are processed, so it must be safe to read
		// while being written.
		List<String> processed = new CopyOnWriteArrayList<>();
		IProcessCommand processor = new IProcessCommand() {
			public void process(BaseCommand command) {
				processed.add(command.getUniqueReferenceId());
			}

			public void processTimeout(BaseCommand timeoutCommand, BaseCommand command) {
			}
		};
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(IProcessCommand.class, () -> processor);
		context.refresh();
		// The port depends on the process id, for example pid 12345 gives 23345, so it always
		// falls between 23000 and 23999.
		int port = 23000 + (int) (ProcessHandle.current().pid() % 1000);
		MulticastCommandReceiver receiver = new MulticastCommandReceiver(null);
		ReflectionTestUtils.setField(receiver, "applicationContext", context);
		ReflectionTestUtils.setField(receiver, "port", port);
		// Called by hand, and only after applicationContext and port are set, because it would
		// otherwise start with the field defaults.
		receiver.afterPropertiesSet();
		MulticastCommandSender sender = new MulticastCommandSender();
		ReflectionTestUtils.setField(sender, "port", port);
		sender.afterPropertiesSet();
		// Bound to the LAN address with an ephemeral port, so the datagram's source is that
		// address and not loopback.
		try (DatagramSocket other = new DatagramSocket(new InetSocketAddress(lan, 0))) {
			PauseAllExecutionsCommand fromOtherHost = new PauseAllExecutionsCommand();
			byte[] json = new ObjectMapper().writeValueAsBytes(fromOtherHost);
			// Sent before the sender's command, so it has had its chance to be processed by the
			// time the polling loop sees a result.
			other.send(new DatagramPacket(json, json.length, lan, port));
			PauseAllExecutionsCommand fromThisMachine = new PauseAllExecutionsCommand();
			sender.send(fromThisMachine);
			// Polls at most 100 times 50 ms, about 5 seconds, and stops as soon as one id has been
			// recorded.
			for (int i = 0; i < 100 && processed.isEmpty(); i++) {
				Thread.sleep(50);
			}
			// Exactly one id, the sender's; a processed foreign command would add a second entry.
			assertEquals(List.of(fromThisMachine.getUniqueReferenceId()), processed);
		} finally {
			// Both are destroyed in finally so their sockets are released even when the assertion
			// fails.
			sender.destroy();
			receiver.destroy();
		}
	}
}
