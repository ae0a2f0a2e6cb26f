/*
 * Sends and receives short text messages on a fixed multicast group and port, tagging each
 * outgoing message with this instance's id. The constructor joins the group and starts a reader
 * thread that hands each packet from another instance to the listener as a KeyMessage. send
 * broadcasts and close leaves the group. Outgoing packets look like id:message and the reader
 * splits at the first separator, so ids must not contain it.
 */
package com.nordedex.iseek.license.checker;

import com.nordedex.geneious.common.talkback.client.TalkbackReporter;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.Callback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

final class MulticastMessenger
{
    public static final String GROUP_ADDRESS = "230.42.23.1";
    public static final int GROUP_PORT = 9017;
    /**
     * Receive buffer size in bytes; longer packets are cut to this length by the socket.
     */
    public static final int MAX_PACKET_SIZE = 512;
    /**
     * 20000 ms pause after a timeout or error before the next receive.
     */
    private static final int RETRY_DELAY = (int) (10000.0 * 2);
    private static final String SEPARATOR = ":";

    private InetAddress group;
    private MulticastSocket socket;
    /**
     * Static, so create and close on any instance synchronise on the same monitor.
     */
    private static final AtomicBoolean initialised = new AtomicBoolean(false);
    private final String instanceId;

    public static synchronized MulticastMessenger create(Callback<KeyMessage> listener, String instanceId)
    {
        // Receivers take everything before the first separator as the id, so "a:b" would be read
        // as id "a".
        if(instanceId.contains(SEPARATOR))
        {
            throw new IllegalArgumentException(instanceId + " contains " + SEPARATOR + ", which it must not do.");
        }
        MulticastMessenger messenger;
        synchronized(initialised)
        {
            if (!initialised.get())
            {
                initialised.set(true);
            }
            messenger = new MulticastMessenger(listener, instanceId);
        }
        return messenger;
    }

    /**
     * Leaves the group and drops the socket, after which send only logs and returns false. An
     * IOException is ignored; an AssertionError is rethrown unless its cause is an IOException, in
     * which case it is reported and suppressed.
     */
    public void close()
    {
        synchronized (initialised)
        {
            try
            {
                initialised.set(false);

                if (socket != null)
                {
                    socket.leaveGroup(group);
                    socket = null;
                }
                group = null;
            }
            catch (IOException e)
            {
            }
            catch (AssertionError e)
            {
                if (!(e.getCause() instanceof IOException))
                    throw e;
                // GEN-42572 swallowing multicast ioException
                TalkbackReporter.report("Suppressed multicast AssertionError wrapping an IOException. GEN-42572: " + e.getMessage());
            }
        }
    }

    private MulticastMessenger(Callback<KeyMessage> listener, String instanceId)
    {
        this.instanceId = instanceId;
        try
        {
            // A failed lookup leaves group null, so no reader starts and send only logs a warning.
            group = InetAddress.getByName(GROUP_ADDRESS);
        }
        catch (UnknownHostException e)
        {
            Logs.warning("Could not obtain multicast group: " + e.getMessage());
        }

        try
        {
            socket = new MulticastSocket(GROUP_PORT);
            // receive then wakes every 10 seconds with SocketTimeoutException, which the reader
            // treats as normal.
            socket.setSoTimeout(10000);
            socket.joinGroup(group);
        }
        catch (IOException e)
        {
            Logs.warning("Could not get multicast socket: " + e.getMessage());
        }

        // The reader starts only when both the group and the socket were set up.
        if (group != null && socket != null)
        {
            Logs.fine("Starting read thread");
            createReader(socket, listener).start();
        }
    }

    static class KeyMessage
    {
        final String data;
        final String instanceId;
        final String address;

        KeyMessage(String data, String instanceId, String address)
        {
            this.data = data;
            this.instanceId = instanceId;
            this.address = address;
        }

        @Override
        public String toString()
        {
            return "data: " + data + " instance id: " + instanceId;
        }
    }

    /**
     * Loops until 30 consecutive failures other than timeouts.
     */
    private Thread createReader(MulticastSocket socket, Callback<KeyMessage> listener)
    {
        return new Thread("Multicast Reader")
        {
            private static final int MAX_FAILURES = 30;

            @Override
            public void run()
            {
                MulticastSocket mcSocket = socket;
                if (mcSocket == null)
                {
                    Logs.warning("Could not multicast: group/socket not initialised");
                }
                int failures = 0;
                while (failures < MAX_FAILURES)
                    try
                    {
                        byte[] buf = new byte[MAX_PACKET_SIZE];
                        DatagramPacket recv = new DatagramPacket(buf, buf.length);

                        mcSocket.receive(recv);

                        // Decoded with the platform default charset and cut to the received
                        // length, because the buffer is always 512 bytes.
                        String hit = new String(recv.getData()).substring(0, recv.getLength());

                        int index = hit.indexOf(SEPARATOR);
                        // Needs a separator with at least one character after it: "id:" is
                        // skipped, while "id:x" gives id "id" and data "x".
                        if (index >= 0 && index + 1 < hit.length())
                        {
                            String id = hit.substring(0, index);
                            String data = hit.substring(index + SEPARATOR.length());
                            // The group also delivers our own packets back; they are dropped by
                            // comparing ids.
                            if (!id.equals(instanceId))
                            {
                                InetAddress address = recv.getAddress();
                                String addressString = address != null ? address.toString() : null;
                                // InetAddress.toString gives hostname/literal with an empty
                                // hostname when none is known, so a leading slash is removed to
                                // leave the literal address.
                                if (addressString != null && addressString.startsWith("/"))
                                {
                                    addressString = addressString.substring(1);
                                }
                                listener.handle(new KeyMessage(data, id, addressString));
                            }
                        }
                        // Any received packet, even one skipped above, resets the failure count.
                        failures = 0;
                    }
                    catch (SocketTimeoutException e)
                    {
                        //we get this every 10 seconds.
                        try
                        {
                            // Timeouts do not count as failures.
                            Logs.fine("Multicast Socket timed out...");
                            sleep(RETRY_DELAY);
                        }
                        catch (InterruptedException ie)
                        {
                        }
                    }
                    catch (Throwable e)
                    {
                        try
                        {
                            Logs.warning("Exception in read thread: " + e);
                            e.printStackTrace();
                            // Any other error, including one thrown by the listener, counts; 30 in
                            // a row end the thread.
                            failures++;
                            sleep(RETRY_DELAY);
                        }
                        catch (InterruptedException ie)
                        {
                        }
                    }

                Logs.warning("> " + MAX_FAILURES + " successive failures - giving up.");
            }
        };
    }

    /**
     * Returns true only when the socket send did not throw.
     */
    public boolean send(String message)
    {
        boolean sent = false;
        // Local copy, because close can set the field to null from another thread between the
        // check and the send.
        MulticastSocket localSocket = this.socket;
        if (group != null && localSocket != null)
        {
            // The message becomes id:message, for example "abc:hash:60000".
            message = instanceId + SEPARATOR + message;
            DatagramPacket request = new DatagramPacket(message.getBytes(), message.length(), group, GROUP_PORT);
            Logs.fine("Sending: " + message);
            try
            {
                localSocket.send(request);
                sent = true;
            }
            catch (IOException e)
            {
                Logs.infoButNotToStandardOut("Failed to send multicast packet: " + e);
            }
        }
        else
        {
            Logs.warning("group/socket is null");
        }
        return sent;
    }
}
