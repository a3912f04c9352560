package de.obvovan.adansonia.dtcoupdate.cable.ftdi;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.io.File;
import java.util.Objects;

public class FtdiChip {

	/**
	 * Static and reassigned by every constructor, so all instances share the library that was
	 * loaded last.
	 */
	static private FtdiChipImp INSTANCE;

	private static final String FTDI_STATUS = "FTDI_STATUS: ";

	/**
	 * Only Windows on Intel has a bundled library. Any other platform throws an Error, and the
	 * constructor wraps it.
	 */
	private static String getNative() {
		if (com.sun.jna.Platform.isWindows() && com.sun.jna.Platform.isIntel() && !com.sun.jna.Platform.is64Bit()) {
			return "FtdiChipId.x32.dll";
		} else if (com.sun.jna.Platform.isWindows() && com.sun.jna.Platform.isIntel()
				&& com.sun.jna.Platform.is64Bit()) {
			return "FtdiChipId.x64.dll";
		} else {
			throw new java.lang.Error("OS not supported");
		}
	}

	/**
	 * @throws FtdiChipException
	 * 
	 */
	public FtdiChip() throws FtdiChipException {
		// Catches Throwable so that load errors and the platform Error both surface as
		// FtdiChipException.
		try {
			File dllFile = Native
					.extractFromResourcePath("/de/obvovan/adansonia/dtcoupdate/cable/ftdi/" + getNative());
			INSTANCE = Native.load(dllFile.getAbsolutePath(), FtdiChipImp.class);
			Objects.requireNonNull(INSTANCE, "Dll not loaded");

		} catch (Throwable e) {
			throw new FtdiChipException("Failed to load dll", e);
		}
	}

	/**
	 * Compares the given locationID against all located devices and their
	 * locationID until the matching device is found. For that device the chip id
	 * will be read and returned.
	 * 
	 * @param locationID
	 * @return Returns the ChipID of the device with the given location ID
	 * @throws FtdiChipException
	 */
	public Long getChipIDByLocationID(Long locationID) throws FtdiChipException {
		// The first device whose location ID matches wins. If the count is zero, or nothing
		// matches, an exception is thrown.
		Long numDevices = getNumDevices();
		for (int i = 0; i < numDevices; i++) {
			if (getDeviceLocationID(i).equals(locationID)) {
				return getChipId(i);
			}
		}
		throw new FtdiChipException("No Device with locationID " + locationID + " found");
	}

	/**
	 * 
	 * @param index
	 * @return Returns the ChipID of the device at the given index
	 * @throws FtdiChipException
	 */
	private Long getChipId(int index) throws FtdiChipException {
		WinDef.ULONG deviceIndex = new WinDef.ULONG(index);
		WinDef.ULONGByReference chipIDBuffer = new WinDef.ULONGByReference();

		int i = INSTANCE.FTID_GetDeviceChipID(deviceIndex, chipIDBuffer);
		// Any nonzero status from the library is treated as failure, and the code is put in the
		// message.
		if (i != 0) {
			throw new FtdiChipException(FTDI_STATUS + i);
		}

		// The value is read as an unsigned 32-bit ULONG and widened to long, so it is never
		// negative.
		return chipIDBuffer.getValue().longValue();
	}

	/**
	 * 
	 * @return Returns the number of located devices at the system
	 * @throws FtdiChipException
	 */
	private Long getNumDevices() throws FtdiChipException {
		LongByReference pdwNumDevices = new LongByReference();

		int i = INSTANCE.FTID_GetNumDevices(pdwNumDevices);
		if (i != 0) {
			throw new FtdiChipException(FTDI_STATUS + i);
		}

		// The count is written into a 64-bit reference, while the library signature passes it by
		// pointer.
		return pdwNumDevices.getValue();
	}

	/**
	 * 
	 * @param index
	 * @return Returns the LocationID of the device at the given index
	 * @throws FtdiChipException
	 */
	private Long getDeviceLocationID(int index) throws FtdiChipException {
		WinDef.ULONGByReference locationIDBuffer = new WinDef.ULONGByReference();

		int i = INSTANCE.FTID_GetDeviceLocationID(new WinDef.ULONG(index), locationIDBuffer);
		if (i != 0) {
			throw new FtdiChipException(FTDI_STATUS + i);
		}

		return locationIDBuffer.getValue().longValue();
	}

	/**
	 * Uses the stdcall calling convention, unlike the key generator, which uses the default
	 * Library convention.
	 */
	private interface FtdiChipImp extends StdCallLibrary {
		public int FTID_GetDeviceChipID(WinDef.ULONG deviceIndex, WinDef.ULONGByReference chipIDBuffer);

		public int FTID_GetNumDevices(LongByReference pdwNumDevices);

		public int FTID_GetDeviceLocationID(WinDef.ULONG deviceIndex, WinDef.ULONGByReference locationIDBuffer);
	}
}
