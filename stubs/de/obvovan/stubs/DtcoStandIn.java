package de.obvovan.stubs;

import de.obvovan.adansonia.dtcoupdate.Helper;
import de.obvovan.adansonia.dtcoupdate.protocol.UpdateStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

/**
 * STAND-IN for a DTCO, the device, which is not here: the device side of the update protocol that
 * Update answers (see its Javadoc) over a serial line, for example one end of a socat pty pair. Each
 * session: BAUDRATE until answered, IDENT, and where the reply announces files: AUTH with a fresh
 * random challenge, READ of the authentication data, KEY, READ of each announced file into the
 * folder (base.upf, swum.upf) and STATUS SWDOWNLOADSUCCESS. It prints what it receives and serves
 * one session after another.
 * <p>
 * Usage: DtcoStandIn &lt;serial port&gt; &lt;folder&gt; &lt;serial&gt; &lt;software version, hex&gt;
 * &lt;SWUM version, hex&gt; &lt;transport key index&gt;
 */
public class DtcoStandIn {

    private static final int[] BAUDRATES = { 0, 115200, 500000, 1000000 };

    private final SerialPort port;
    private final Path folder;
    private final int serial;
    private final short swVersion;
    private final short swumVersion;
    private final int keyIndex;
    private final SecureRandom random = new SecureRandom();
    private int cp;
    private byte[] transportKey;

    public DtcoStandIn(String port, Path folder, int serial, short swVersion, short swumVersion, int keyIndex) {
        this.port = new SerialPort(port);
        this.folder = folder;
        this.serial = serial;
        this.swVersion = swVersion;
        this.swumVersion = swumVersion;
        this.keyIndex = keyIndex;
    }

    public static void main(String[] args) throws Exception {
        DtcoStandIn dtco = new DtcoStandIn(args[0], Files.createDirectories(Paths.get(args[1])), Integer.parseInt(args[2]),
                (short) Integer.parseInt(args[3], 16), (short) Integer.parseInt(args[4], 16), Integer.parseInt(args[5]));
        dtco.open();
        System.out.println("DTCO " + args[2] + " waits on " + args[0]);
        while (true) {
            try {
                dtco.serveSession();
            } catch (SerialPortException e) {
                System.out.println("DTCO: serial line lost: " + e.getMessage());
                return;
            } catch (IOException e) {
                System.out.println("DTCO: session failed: " + e.getMessage());
            }
        }
    }

    public void open() throws SerialPortException {
        port.openPort();
    }

    public void close() throws SerialPortException {
        port.closePort();
    }

    /**
     * Serves one session.
     *
     * @return the files that the reply to IDENT announced: bit 0 BASE, bit 1 SWUM
     */
    public int serveSession() throws IOException {
        cp = 0;
        port.setParams(BAUDRATES[1], SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        port.purgePort(SerialPort.PURGE_RXCLEAR);
        byte[] reply = null;
        while (reply == null) {
            send(0x30, 0, new byte[0]);
            reply = receive(0x31, 1000);
        }
        port.setParams(BAUDRATES[reply[4]], SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

        reply = request(0x10, ByteBuffer.allocate(8).putInt(serial).putShort(swVersion).putShort(swumVersion).array());
        int files = reply[2];
        System.out.println("DTCO: identified, software " + Helper.convertDtcoVersionToString(swVersion) + ", files " + files);
        if (files == 0) {
            return files;
        }
        byte[] challenge = new byte[32];
        random.nextBytes(challenge);
        reply = request(0x40, challenge);
        System.out.println("DTCO: authentication data of " + ByteBuffer.wrap(reply, 4, 2).getShort() + " bytes announced");
        System.out.println("DTCO: authentication data: " + Helper.convertByteArrayToString(read(3)));
        reply = request(0x50, new byte[] { (byte) keyIndex });
        transportKey = Arrays.copyOfRange(reply, 4, reply.length - 1);
        System.out.println("DTCO: transport key " + keyIndex + ": " + Helper.convertByteArrayToString(transportKey));
        for (int object = 1; object <= 2; object++) {
            if ((files & object) != 0) {
                Path file = folder.resolve(object == 1 ? "base.upf" : "swum.upf");
                Files.write(file, read(object));
                System.out.println("DTCO: received " + Files.size(file) + " bytes into " + file);
            }
        }
        request(0x70, new byte[] { (byte) UpdateStatus.SWDOWNLOADSUCCESS.ordinal() });
        System.out.println("DTCO: update done, restarting");
        return files;
    }

    /**
     * @return the transport key received in the last session
     */
    public byte[] getTransportKey() {
        return transportKey;
    }

    /**
     * Reads an object block by block, until the reply marks the last block.
     */
    private byte[] read(int object) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int block = 0;; block++) {
            byte[] reply = request(0x60, ByteBuffer.allocate(3).put((byte) object).putShort((short) block).array());
            out.write(reply, 4, reply.length - 5);
            if (reply[2] == 1) {
                return out.toByteArray();
            }
        }
    }

    private byte[] request(int cmd, byte[] payload) throws IOException {
        send(cmd, cp++, payload);
        byte[] reply = receive(cmd + 1, 10000);
        if (reply == null) {
            throw new IOException(String.format("no reply to %02X", cmd));
        }
        return reply;
    }

    private void send(int cmd, int counter, byte[] payload) throws SerialPortException {
        byte[] frame = new byte[5 + payload.length];
        frame[0] = (byte) cmd;
        frame[1] = (byte) counter;
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = checksum(frame, frame.length - 1);
        port.writeBytes(frame);
    }

    /**
     * Receives the next reply with the given command and skips any other, such as answers to
     * earlier BAUDRATE requests.
     *
     * @return the reply, or null when none arrived in time
     */
    private byte[] receive(int cmd, int timeout) throws IOException {
        while (true) {
            ByteBuffer frame;
            try {
                byte[] header = port.readBytes(4, timeout);
                frame = ByteBuffer.allocate(5 + (header[3] & 0xFF)).put(header);
                frame.put(port.readBytes(frame.remaining(), timeout));
            } catch (SerialPortTimeoutException e) {
                return null;
            }
            byte[] data = frame.array();
            if (checksum(data, data.length - 1) != data[data.length - 1]) {
                throw new IOException("bad checksum");
            }
            if (data[0] == (byte) cmd) {
                return data;
            }
        }
    }

    private static byte checksum(byte[] data, int length) {
        byte cs = 0;
        for (int i = 0; i < length; i++) {
            cs ^= data[i];
        }
        return cs;
    }
}
