/*
 * Receives JSON commands as multicast datagrams on the loopback interface and dispatches them to
 * the IProcessCommand bean. On init it joins the group, fills the command registry, then starts a
 * daemon receiver thread and a one-second scheduler. The receiver maps each packet's commandName
 * to a class and drops a repeat of the same uniqueReferenceId within 5 seconds. It records each
 * accepted command in processedCommands, which the scheduler sweeps, sending expired entries to
 * processTimeout together with a new timeout command. Removing an entry through the public remove
 * methods therefore cancels its pending timeout.
 */
package com.syvira.tac.common.communication;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.common.AgentCondition;
import com.syvira.tac.common.communication.commands.BaseCommand;
import com.syvira.tac.common.communication.commands.IProcessCommand;
import com.syvira.tac.common.communication.commands.PauseAllExecutionsCommand;
import com.syvira.tac.common.communication.commands.ResumeAllExecutionsCommand;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(AgentCondition.class)
public class MulticastCommandReceiver implements DisposableBean, InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(MulticastCommandReceiver.class);

    private MulticastSocket socket;
    private InetAddress group;
    /**
     * Reused by the single receiver thread; 65536 bytes covers the largest UDP payload, so a
     * datagram is never cut short.
     */
    private byte[] buf = new byte[65536]; // 64 KB buffer
    /**
     * Volatile so that setting it from close() on another thread is seen by the receiver loop.
     */
    private volatile boolean running = true;

    /**
     * Filled once in registerCommands before either thread starts, and only read afterwards by
     * both threads.
     */
    private Map<String, Class<? extends BaseCommand>> commandRegistry = new HashMap<>();
    private ObjectMapper objectMapper = new ObjectMapper();

    // Use ConcurrentHashMap to store processed commands
    private ConcurrentHashMap<String, ProcessedCommand> processedCommands = new ConcurrentHashMap<>();

    // Executor service for handling command timeouts
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * The field initializer gives the same default when the object is built without property
     * injection.
     */
    @Value("${multicast.address:224.0.0.1}")
    private String multicastAddress = "224.0.0.1";
    @Value("${multicast.port:13025}")
    private int port = 13025;

    IProcessCommand processor;

    @Autowired
    private ApplicationContext applicationContext;

    public MulticastCommandReceiver(BeanFactory beanFactory) throws Exception {
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The socket must be bound, set to loopback and joined to the group before the threads
        // start, since the receiver thread reads from it at once.
        group = InetAddress.getByName(multicastAddress);
        socket = new MulticastSocket(port);
        socket.setReceiveBufferSize(65536);

        // Matches the sender's choice of interface, so that commands stay on this machine.
        NetworkInterface loopbackInterface = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        socket.setNetworkInterface(loopbackInterface);

        socket.joinGroup(group);

        // Must run before the receiver thread starts, or early packets would be logged as unknown.
        registerCommands();
        startReceiverThread();
        startTimeoutThread();

        logger.info("MulticastCommandReceiver initialized with address: {} and port: {}", multicastAddress, port);
    }

    /**
     * Looked up on first use, when the context is up: the processor depends on this receiver, so
     * fetching it while this bean is being created is a circular reference.
     */
    private synchronized IProcessCommand processor() {
        // Synchronized, so the receiver and scheduler threads share one lookup and then reuse the
        // cached bean.
        if (processor == null) {
            processor = applicationContext.getBean(IProcessCommand.class);
        }
        return processor;
    }

    private void registerCommands() {
        // Keys must equal the commandName in incoming JSON and the names returned by
        // getTimeoutCommandName.
        commandRegistry.put("PauseAllExecutions", PauseAllExecutionsCommand.class);
        commandRegistry.put("ResumeAllExecutions", ResumeAllExecutionsCommand.class);
        // Register other commands as needed
    }

    private void startReceiverThread() {
        Thread receiverThread = new Thread(() -> {
            while (running) {
                try {
                    // A fresh packet each pass resets its length to the full buffer; the bytes are
                    // decoded with the platform default charset, as the sender encodes them.
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    String received = new String(packet.getData(), 0, packet.getLength());
                    // Commands come from the agents on this machine, over the loopback interface
                    if (packet.getAddress().isLoopbackAddress()) {
                        // Runs on the receiver thread, so a slow processor delays the next
                        // receive.
                        handleCommand(received);
                    }
                } catch (Exception e) {
                    // close() shuts the socket, which makes receive throw; running is already
                    // false then, so that exception is not logged.
                    if (running) {
                        logger.error("Error receiving packet", e);
                    }
                }
            }
        });
        // Daemon, so this loop never keeps the JVM alive.
        receiverThread.setDaemon(true);
        receiverThread.start();
    }

    private void startTimeoutThread() {
        // The first sweep runs after 1 second, then one runs every second on the scheduler's
        // single thread.
        scheduler.scheduleAtFixedRate(() -> {
            long currentTime = System.currentTimeMillis();

            // Iterate over processed commands to handle timeouts
            processedCommands.forEach((uniqueReferenceId, processedCommand) -> {
                BaseCommand originalCommand = processedCommand.getCommand();
                if (originalCommand != null) {
                    long defaultTimeout = originalCommand.getDefaultTimeoutInMillis();
                    // Example: with a 3000 ms timeout and an entry stamped at 10000, the sweep at
                    // 13500 sees 3500 > 3000 and expires it.
                    if (currentTime - processedCommand.getTimestamp() > defaultTimeout) {
                        // Removed before the timeout is handled, so a later sweep cannot fire it
                        // twice; ConcurrentHashMap allows removal during forEach.
                        processedCommands.remove(uniqueReferenceId);

                        // Get timeout command name from the original command
                        String timeoutCommandName = originalCommand.getTimeoutCommandName();

                        // Create the timeout command instance
                        Class<? extends BaseCommand> timeoutCommandClass = commandRegistry.get(timeoutCommandName);
                        // An unregistered timeout name still loses its entry, but nothing is sent
                        // to the processor.
                        if (timeoutCommandClass != null) {
                            try {
                                // Requires a no-argument constructor on the timeout command class;
                                // a failure here is only logged.
                                BaseCommand timeoutCommand = timeoutCommandClass.getDeclaredConstructor().newInstance();
                                // The timeout command acts for the sender of the original one
                                timeoutCommand.setSenderReferenceId(originalCommand.getSenderReferenceId());
                                // Process the timeout command
                                processor().processTimeout(originalCommand, timeoutCommand);
                                logger.info("Processed timeout command: {}", timeoutCommand.getCommandName());
                            } catch (Exception e) {
                                logger.error("Error creating timeout command", e);
                            }
                        }
                    }
                }
            });
        }, 1, 1, TimeUnit.SECONDS);
    }

    private BaseCommand getCommandById(String uniqueReferenceId) {
        ProcessedCommand processedCommand = processedCommands.get(uniqueReferenceId);
        return processedCommand != null ? processedCommand.getCommand() : null;
    }

    private void handleCommand(String json) {
        try {
            // Parsed to a Map first, so that commandName can choose the target class before typed
            // conversion.
            Map<String, Object> commandMap = objectMapper.readValue(json, Map.class);
            String commandName = (String) commandMap.get("commandName");

            Class<? extends BaseCommand> commandClass = commandRegistry.get(commandName);
            if (commandClass != null) {
                // Any conversion or cast failure is caught below, logged, and the command dropped.
                BaseCommand command = objectMapper.convertValue(commandMap, commandClass);

                // The sender transmits each command three times, and this id is what lets the
                // extra copies be dropped.
                String uniqueReferenceId = command.getUniqueReferenceId();
                long currentTime = System.currentTimeMillis();
                ProcessedCommand previous = processedCommands.get(uniqueReferenceId);
                if (previous != null) {
                    long lastProcessedTime = previous.getTimestamp();
                    // Example: a command first seen at 1000 and repeated at 1003 is dropped, while
                    // a resend at 7000 is processed again and restarts its timeout.
                    if (currentTime - lastProcessedTime < 5000) {
                        logger.info("Dropped duplicate command: {}", command);
                        return;
                    }
                }

                // Add to processed commands map
                processedCommands.put(uniqueReferenceId, new ProcessedCommand(command, currentTime));

                logger.info("Received command: {}", command);

                // Process the command
                processor().process(command);
            } else {
                logger.warn("Unknown command: {}", commandName);
            }
        } catch (Exception e) {
            logger.error("Error handling command", e);
        }
    }

    // Method to remove a command from processedCommands based on command name
    public void removeCommandByName(String commandName) {
        // Removing through the entrySet view deletes from the map itself, so these commands get no
        // timeout, and a later copy is processed fresh.
        processedCommands.entrySet().removeIf(entry -> {
            BaseCommand command = entry.getValue().getCommand();
            return command != null && command.getCommandName().equals(commandName);
        });
        logger.info("Removed commands with name: {}", commandName);
    }

    // Method to remove a command from processedCommands based on unique reference ID
    public void removeCommandByUniqueId(String uniqueReferenceId) {
        // Removing the entry also cancels its timeout and lets a repeat of the same id through the
        // 5-second check.
        processedCommands.remove(uniqueReferenceId);
        logger.info("Removed command with unique reference ID: {}", uniqueReferenceId);
    }

    // ProcessedCommand class to store the command and its timestamp
    @Data
    private static class ProcessedCommand {
        /**
         * Timestamp is the receipt time in milliseconds from System.currentTimeMillis, compared
         * against both the duplicate window and the timeout.
         */
        private final BaseCommand command;
        private final long timestamp;

        public ProcessedCommand(BaseCommand command, long timestamp) {
            this.command = command;
            this.timestamp = timestamp;
        }

        public BaseCommand getCommand() {
            return command;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    public void close() throws Exception {
        // The flag is cleared first, so that the receive error caused by closing the socket is not
        // logged; the group is left before the socket closes.
        running = false;
        socket.leaveGroup(group);
        socket.close();
        scheduler.shutdown();
        logger.info("MulticastCommandReceiver socket closed");
    }

    @Override
    public void destroy() throws Exception {
        // Spring calls this on context shutdown, which stops both threads' work.
        close();
    }
}
