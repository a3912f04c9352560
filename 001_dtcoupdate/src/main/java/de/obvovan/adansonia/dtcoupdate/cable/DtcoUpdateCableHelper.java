package de.obvovan.adansonia.dtcoupdate.cable;

import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;

import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;
import de.obvovan.adansonia.dtcoupdate.cable.ftdi.FtdiChip;
import de.obvovan.adansonia.dtcoupdate.cable.keygenerator.KeyGenerator;
import de.obvovan.adansonia.dtcoupdate.cable.keygenerator.KeyGeneratorException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the cable specific functions for finding cables and validating if those cables are not
 * a general purpose D2xx FTDI cables.
 * 
 *
 */
public class DtcoUpdateCableHelper {

	private Logger logger = LoggerFactory.getLogger(DtcoUpdateCableHelper.class);
	private KeyGenerator keyGenerator;
	private FtdiChip ftdiChip;

	public DtcoUpdateCableHelper() throws DtcoUpdateCableHelperException {
		// The override is applied once, when the object is built. Setting a logger later does not
		// affect this object.
		logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
		// Both native libraries are loaded here. Any failure, including an unsupported platform,
		// is reported as a single helper exception.
		try {
			ftdiChip = new FtdiChip();
			keyGenerator = new KeyGenerator();
		} catch (Exception e) {
			throw new DtcoUpdateCableHelperException("Failed to create object", e);
		}
	}

	/**
	 * This method reads the FTDI database and searches for devices that are real update cables.
	 * This means that each device is validated. If the validation is not successful then the device is not
	 * mentioned in the returning list.
	 * 
	 * Devices that are ignored due to the devicesToIgnore are ignored.
	 * 
	 * @param devicesToIgnore Devices that are ignored
	 * @return A list with all found update cables found in the FTDI database (that are not ignored)
	 * @throws DtcoUpdateCableHelperException All errors within this helper are summarized into this exception
	 */
	public List<UpdateCableDevice> getAllUpdateCables(List<UpdateCableDevice> devicesToIgnore) throws DtcoUpdateCableHelperException {
		List<FTDevice> list;
		try {
			// Failing to list the devices aborts the whole search. Failures on a single device
			// only skip that device.
			list = FTDevice.getDevices();
		} catch (FTD2XXException e) {
			throw new DtcoUpdateCableHelperException("Cannot read FTDevice list", e);
		}
		List<UpdateCableDevice> returnList = new ArrayList<>();

		for (int i = 0; i < list.size(); i++) {
			FTDevice ftd = list.get(i);

			String deviceSerial = ftd.getDevSerialNumber();

			//Devices that are ignored due to the devicesToIgnore are not checked.
			if (devicesToIgnore.stream()
					.anyMatch((ign) -> {
						return deviceSerial.equals(ign.getDeviceSerial());
					})){
				continue;
			}

			Integer locationID = ftd.getDevLocationID();

			Long chipID = 0L;
			byte[] userArea;
			Integer comPort;
			try {
				// The device is closed again before the chip ID lookup, which goes through a
				// separate native library. If any step throws, the device is closed and skipped.
				ftd.open();
				userArea = ftd.readFullEEPROMUserArea();
				comPort = ftd.getComPortNumber();
				ftd.close();

				chipID = ftdiChip.getChipIDByLocationID(locationID.longValue());
			} catch (Exception e) {
				logger.warn("Error reading from device. Skipping.", e);
				try {
					ftd.close();
				} catch (FTD2XXException closeException) {
					// Nothing more to do, the device is skipped anyway
				}
				continue;
			}

			try {
				// A device is added only if its key matches. A mismatch or a key generation error
				// leaves it out without stopping the loop.
				if (validateCable(userArea, chipID)) {
					UpdateCableDevice updateCableDevice = new UpdateCableDevice(deviceSerial, comPort);
					// This is validated 
					returnList.add(updateCableDevice);
				}
			} catch (DtcoUpdateCableHelperException e) {
				logger.warn("Error validating. Skipping.", e);
			}
		}
		return returnList;
	}

	/**
	 * Gets the chips user area and the chip id and validates both if they are valid
	 * user area values.
	 * 
	 * @param userArea
	 * @param chipID
	 * @return True if the user area values are matching to the chip id
	 * @throws DtcoUpdateCableHelperException see {@link #generateCableKey(Long)}
	 */
	private boolean validateCable(final byte[] userArea, final Long chipID) throws DtcoUpdateCableHelperException {
		// Only the first 4 bytes of the generated key and of the user area are compared; a user
		// area shorter than that does not match.
		byte[] genKey = generateCableKey(chipID);
		
		for (int i = 0; i < 4; i++) {
			if (i >= userArea.length || genKey[i] != userArea[i])
				return false;
		}

		return true;
	}

	/**
	 * Generates the secured access key with the key generator.
	 * 
	 * @param chipID The 64 bit ID of the chip
	 * @return The byte array containing the generated access key
	 * @throws DtcoUpdateCableHelperException If something went wrong during the secured access
	 */
	private byte[] generateCableKey(Long chipID) throws DtcoUpdateCableHelperException {
		// ByteBuffer writes big endian by default, so the bytes are reversed below.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.putLong(chipID);

		// the key generator expects the chip id in little endian order
		byte[] id = new byte[8];
		// For example, chip ID 0x0102030405060708 becomes the seed bytes 08 07 06 05 04 03 02 01.
		// The 8-byte seed meets the key generator's rule that a seed must be longer than 4 bytes.
		for (int i = 0; i < 8; i++) {
			id[i] = buffer.array()[7 - i];
		}

		try {
			return keyGenerator.generateKey(id);
		} catch (KeyGeneratorException e) {
			throw new DtcoUpdateCableHelperException("Secured Access failed", e);
		}
	}
}
