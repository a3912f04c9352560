/*
 * Drives the device update protocol over a numbered COM port using jssc, implementing the
 * byte-level transport methods of Update. open starts the port at 115200 baud, 8N1;
 * requestBaudRate answers a received message and moves both ends to 1 Mbaud, and resetBaudrate
 * returns to 115200. Outgoing messages get a trailing checksum byte, while incoming ones are read
 * as a 5-byte header whose byte 3 gives the payload length, then the payload. abort sets the
 * inherited updateStatus and closes the port; the receive loop checks that status between read
 * timeouts.
 */
package de.obvovan.adansonia.dtcoupdate.protocol;

import de.obvovan.adansonia.dtcoupdate.updatefiles.UpdateFiles;

import java.nio.ByteBuffer;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

/**
 * Implementation of the comport update method.
 */
public class UpdateRs232 extends Update {

    /**
     * abort may close this port before close runs, which is why close checks isOpened first.
     */
    private SerialPort serialPort;
    /**
     * Starting baudrate.
     */
    private Baudrate startingBaudrate = Baudrate.BR_115200;
    /**
     * Final baudrate.
     */
    private Baudrate targetBaudrate = Baudrate.BR_1M;
    /**
     * Milliseconds per header read attempt; with readLimit 60 the header wait gives up with
     * TIMEOUT after about 60 seconds of silence.
     */
    private Integer readTimeout = 1000;

    public UpdateRs232(int serialPort, UpdateFiles updateFiles, UpdateMediator mediator) {
        super(updateFiles, mediator);
        setSerialPort(serialPort);
    }

    public UpdateRs232(int serialPort, UpdateMediator mediator) {
        super(mediator);
        setSerialPort(serialPort);
    }

    private void setSerialPort(int serialPort) {
        // The port name is "COM" plus the number, e.g. 4 becomes "COM4"; the port is only opened
        // later by open.
        this.serialPort = new SerialPort("COM" + serialPort);
    }

    @Override
    public void open() throws UpdateException {
        try {
            logger.info("Open connection");
            serialPort.openPort();
            // The device is first addressed at the starting rate, 115200 baud; only
            // requestBaudRate raises it.
            setBaudrate(startingBaudrate);
        } catch (SerialPortException e) {
            throw new UpdateException("Failed to open comport", UpdateExceptionType.CANNOT_ACCESS_COMPORT, e);
        }
    }

    private void setBaudrate(Baudrate baudrate) throws SerialPortException {
        logger.info("Switching baudrate to: " + baudrate);
        // Only the rate differs between calls; framing is always 8 data bits, 1 stop bit, no
        // parity.
        serialPort.setParams(baudrate.getBaudrate(), SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
    }

    @Override
    public void close() throws UpdateException {
        // The superclass is closed first; the port is then closed only if still open, since abort
        // may already have closed it.
        super.close();
        try {
            logger.info("Close connection");
            if (serialPort.isOpened()) {
                serialPort.closePort();
            }
        } catch (SerialPortException e) {
            throw new UpdateException("Failed to close comport", UpdateExceptionType.CANNOT_ACCESS_COMPORT, e);
        }
    }

    @Override
    public void abort() {
        // The status is set before closing so that receiveInternal, after its next timed-out
        // attempt, sees SW_UPDATE_ABORTED_BY_USER and returns an empty array instead of counting
        // on towards TIMEOUT.
        updateUpdateStatus(UpdateStatus.SW_UPDATE_ABORTED_BY_USER);
        logger.info("Abort received");
        try {
            // Close failures are only logged, as abort declares no exception.
            serialPort.closePort();
        } catch (SerialPortException e) {
            logger.error("Failure on closing cable connection", e);
        }
    }

    @Override
    protected void sendBytesInternal(byte[] array) throws UpdateException {

        try {
            // The message is kept as given, without its checksum byte.
            lastMessage = array;
            byte[] arr = new byte[array.length + 1];
            System.arraycopy(array, 0, arr, 0, array.length);
            // The checksum from getCS over the whole message goes into one extra trailing byte,
            // e.g. a 5-byte message is written as 6 bytes.
            arr[arr.length - 1] = getCS(array);
            serialPort.writeBytes(arr);
        } catch (SerialPortException e) {
            throw new UpdateException("Failed to send bytes", UpdateExceptionType.CANNOT_ACCESS_COMPORT, e);
        }
    }

    /**
     * Returns the next package.
     *
     * @return the package, or an empty array if the update was aborted or the
     * thread was interrupted.
     */
    @Override
    protected byte[] receiveInternal() throws UpdateException {
        try {

            // 4096 bytes exceeds the largest possible message, 5 header bytes plus 255 payload
            // bytes = 260.
            ByteBuffer buf = ByteBuffer.allocate(4096);
            int readLimit = 60;
            int readCounter = 0;

            // read a minimal message of 5 bytes.
            do {
                try {
                    // Asks only for the header bytes still missing; jssc returns the requested
                    // count or throws SerialPortTimeoutException after readTimeout ms, so a
                    // non-empty result means the header is complete.
                    byte[] read = serialPort.readBytes(5 - buf.position(), readTimeout);
                    buf.put(read);
                    if (read.length != 0) {
                        //read initial message of expected 5 bytes successfully.
                        break;
                    }
                } catch (SerialPortTimeoutException e) {
                    logger.trace("Cable Timout", e);
                }
                // Checked after each timed-out attempt, so an abort or interrupt is noticed within
                // about one readTimeout.
                if (updateStatus == UpdateStatus.SW_UPDATE_ABORTED_BY_USER) {
                    logger.info("Aborted");
                    return new byte[0];
                }
                if (Thread.interrupted()) {
                    logger.info("Interrupted");
                    return new byte[0];
                }
                // Counts failed attempts; the 60th gives up with TIMEOUT.
                readCounter++;
                if (readCounter >= readLimit)
                    throw new UpdateException("Cable Timeout Sim", UpdateExceptionType.TIMEOUT);
            } while (buf.position() < 5);

            // the 5 header bytes have been read
            buf.rewind();
            // Byte 3 of the header is the payload length, 0 to 255 bytes.
            int dataLength = buf.get(3) & 0xFF;
            // rewind moved the position to 0, so it is restored to just after the header before
            // the payload is appended.
            buf.position(5);

            // read remainder of the message, if any.
            while (buf.position() < 5 + dataLength) {
                // Reads the missing payload bytes with the call that takes no timeout; e.g.
                // dataLength 1 asks for 1 byte and the loop ends at position 6.
                byte[] read = serialPort.readBytes(5 + dataLength - buf.position());
                buf.put(read);
            }

            buf.flip(); // limit becomes the number of bytes read, position returns to 0.

            // The returned array holds header and payload together, 5 + dataLength bytes.
            byte[] out = new byte[buf.limit()];
            buf.get(out);
            return out;

        } catch (SerialPortException e) {
            throw new UpdateException("Failed to receive", UpdateExceptionType.CANNOT_ACCESS_COMPORT, e);
        }
    }

    @Override
    protected void requestBaudRate(byte[] data) throws UpdateException {
        try {
            // The received message's header is checked before any reply is sent.
            validateHeaderNoCP(data, (byte) 0x0);
            ByteBuffer bb = ByteBuffer.allocate(5);
            // Written big-endian as 0x31 0x00 0x00 0x01, so byte 3 declares a 1-byte payload,
            // which is the target rate's marker byte, 0x03 for BR_1M.
            bb.putInt(0x31000001);
            bb.put(targetBaudrate.getMarkerByte());
            sendBytes(bb);
            // The reply goes out at the current rate; the 20 ms pause gives it time to leave
            // before the local port switches to 1 Mbaud.
            Thread.sleep(20);
            setBaudrate(targetBaudrate);
        } catch (SerialPortException | InterruptedException e) {
            // An interrupted pause is reported as BAUDRATE_SWITCH as well.
            throw new UpdateException("Failed baud rate switch", UpdateExceptionType.BAUDRATE_SWITCH, e);
        }
    }

    @Override
    protected void resetBaudrate() throws UpdateException {
        try {
            // Returns the port to 115200 baud, the rate open starts with.
            setBaudrate(startingBaudrate);
        } catch (SerialPortException e) {
            throw new UpdateException("Failed baud rate switch", UpdateExceptionType.BAUDRATE_SWITCH, e);
        }
    }

    /**
     * Each rate pairs the marker byte sent to the device in requestBaudRate with the bit rate
     * passed to setParams.
     */
    private enum Baudrate {
        BR_115200((byte) 0x01, 115200),
        BR_500k((byte) 0x02, 500000),
        BR_1M((byte) 0x03, 1000000);

        private byte markerByte;
        private int baudrate;

        private Baudrate(byte markerByte, int baudrate) {
            this.markerByte = markerByte;
            this.baudrate = baudrate;
        }

        public byte getMarkerByte() {
            return markerByte;
        }

        public int getBaudrate() {
            return baudrate;
        }
    }

}
