package de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey;

import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the transport key from the local file
 *
 */
public class TransportKeyLocal {
 
    private Logger logger = LoggerFactory.getLogger(TransportKeyLocal.class);    
    private Path path;
    
    private static final String LOG_GET_TK_SUCESS = "Found transportkey";
	
    /**
     * Constructor
     * 
     * @param path 
     */
    public TransportKeyLocal(Path path){
        this.path = path;
        logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
    }
        
    /**
     * Get transport key from file
     * 
     * @param sNumber
     * @return
     * @throws de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKeyException
     */
    public TransportKey getTransportKeyFromFile(int sNumber) throws TransportKeyException {
		logger.info(String.format("Searching transportkey for DTCO with S/N %1$d from file: " + path, sNumber));
                
                int serialN = 0;
                
                int pos = 0;
		
                // A missing file gets its own message before the channel is opened.
                if (!Files.exists(path)){
                    throw new TransportKeyException("No Keyfile present.");
                } 
                        
                try (SeekableByteChannel channel = Files.newByteChannel(path, StandardOpenOption.READ)) {
                    // read number of records and then record length:
                    pos = 6;
                    byte[] norBytes = readDataFromFile(channel, pos, 4);
                    // BigInteger reads big endian and signed, so the bytes are reversed first; a
                    // top bit set in the last file byte gives a negative value.
                    int recordCount = new BigInteger(swapBytes(norBytes)).intValue(); 
                    pos = pos + 4;
                    byte[] lorBytes = readDataFromFile(channel, pos, 2);
                    int recordLength = new BigInteger(swapBytes(lorBytes)).intValue(); 
                    // check first record if serialNumber fits
                    pos = pos + 2;
                    // Each record starts with a 4 byte serial; the key data starts 6 bytes in and
                    // runs to the end of the record.
                    serialN = readSerialNumberFromFile(channel, pos);
                    if (serialN == sNumber){
                        pos = pos + 6;
                        logger.info(TransportKeyLocal.LOG_GET_TK_SUCESS);
                        return new TransportKey(sNumber, readDataFromFile(channel, pos, recordLength - 6));
                    } else {
                        // check last record if serialNumber fits;
                        pos = ((recordCount - 1)* recordLength) + 12;
                        serialN = readSerialNumberFromFile(channel, pos);
                        if (serialN == sNumber){
                            pos = pos + 6;
                            logger.info(TransportKeyLocal.LOG_GET_TK_SUCESS);
                            return new TransportKey(sNumber, readDataFromFile(channel, pos, recordLength - 6));
                        }
                    } 
                    // run binary search:
                    int high = recordCount - 1;
                    int low = 0;
                    do {
                        // calculate next position:
                        int recordNumber = (high + low) / 2;
                        pos = (recordNumber * recordLength) + 12;
                        // fetch serial number:
                        serialN = readSerialNumberFromFile(channel, pos);
                        if (serialN == sNumber){
                            pos = pos + 6;
                            logger.info(TransportKeyLocal.LOG_GET_TK_SUCESS);
                            return new TransportKey(sNumber, readDataFromFile(channel, pos, recordLength - 6));
                        } else if (serialN > sNumber){ // we are in the higher window
                            high = recordNumber;
                        } else { // serialN < sNumber - we are in the lower window:
                            low = recordNumber;
                        }
                    } while ((low != high - 1) && (low != high));
                } catch (IOException e){
                    throw new TransportKeyException("Keyfile error", e);
                }
                // Reached when no record matches, including the binary search finishing without a
                // hit.
                throw new TransportKeyException("Failed to find transport key");                              
    }               
    
    /**
     * Read the serialnumber from stream from a predefined position 
     * 
     * @param channel
     * @param pos
     * @return
     * @throws IOException 
     */
    private int readSerialNumberFromFile(SeekableByteChannel channel, int pos) throws IOException{
        ByteBuffer buffer = ByteBuffer.allocate(4);                              
        channel.position(pos);
        channel.read(buffer);
        buffer.flip();
        // convert - little endian
        int serialN = (buffer.get(0) & 0xff)  + ((buffer.get(1) & 0xff)  << 8) + ((buffer.get(2) & 0xff)  << 16) + ((buffer.get(3) & 0xff)  << 24);
        buffer.clear();
        return serialN;        
    }
                               
    /**
     * Read a byte array out of the seekable bytestream from a predefined position with a predefined length
     * 
     * @param channel
     * @param pos
     * @param size
     * @return
     * @throws IOException 
     */
    private byte[] readDataFromFile(SeekableByteChannel channel, int pos, int size) throws IOException{ 
        channel.position(pos);
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // A single read may fill fewer bytes than asked; the rest of the array stays zero.
        channel.read(buffer);
        buffer.flip();    
        // The backing array is always of the requested size, whatever the read filled.
        byte[] retArray = buffer.array(); 
        buffer.clear();
        return retArray;
    }
        
    /**
     * Reverse the byte order - the file is little endian, BigInteger expects big endian
     * 
     * @param arr
     * @return 
     */
    private byte[] swapBytes(byte[] arr){
        byte[] swap = new byte[arr.length];
        for(int i = 0; i < arr.length; ++i) {
            swap[i] = arr[arr.length - i - 1];
        }
        return swap;
    }
    
    /**
     * Store transport key to file
     * 
     * @param data
     * @param dtcoSerialNumberAsInt
     * @throws de.obvovan.adansonia.dtcoupdate.updatefiles.transportkey.TransportKeyException
     */
    public void writeTransportKeyToFile(byte[] data, int dtcoSerialNumberAsInt) throws TransportKeyException {
		logger.info(String.format("Store transportkey for DTCO with S/N %1$d to file", dtcoSerialNumberAsInt));
                // The 18 byte header is built big endian and then written reversed in full, which
                // makes each field little endian; the field order ends up reversed too.
                ByteBuffer bb1 = ByteBuffer.wrap(new byte[18]);
                // big endian
                bb1.putShort(0, (short)data.length);
                bb1.putInt(2, dtcoSerialNumberAsInt );
                bb1.putShort(6,(short)(data.length + 6));
                // The written file always holds exactly one record, replacing any earlier content.
                bb1.putInt(8, 1); // one record contained in the file
                ByteBuffer bb2 = ByteBuffer.wrap(new byte[data.length + 18]);
                bb2.position(18);
                bb2.put(data, 0, data.length);
                bb2.position(0);
                // write header bytes
                byte[] header = bb1.array();
                // little endian
                for (int i = 0; i < 18; i++) {
                    // Byte 17 of the big endian header goes first, so the value put at offset 8
                    // lands in bytes 6 to 9 as the record count read by getTransportKeyFromFile.
                    bb2.put(header[17-i]);
                }
                byte[] fileData = bb2.array();
            try {
                // write file
                Files.write(this.path, fileData);
            }    
            catch (IOException e) {
                throw new TransportKeyException("Failed to write to file", e);
            }
            logger.info("Store transportkey successfull.");
    }
}
