/*
 * Loads a key generation DLL for a Windows Intel JVM and turns a seed into a key through its
 * GenerateKeyEx function. The constructor stores the library in a static field that all instances
 * share, so generateKey works only after a constructor has succeeded. generateKey converts the
 * seed to native arrays, calls the DLL and copies back as many bytes as the DLL reports.
 */
package de.obvovan.adansonia.dtcoupdate.cable.keygenerator;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.util.Objects;

/**
 * Wraps the key generator DLL for Java.
 *
 */
public class KeyGenerator {

	private static KeyGeneratorImp INSTANCE;

	/**
	 * Only Windows on Intel is handled; any other platform throws an Error, which the
	 * constructor's catch of Exception does not wrap.
	 */
	private static String getNative() {
		String base = "KeyGenerator.";
		if (com.sun.jna.Platform.isWindows() && com.sun.jna.Platform.isIntel() && !com.sun.jna.Platform.is64Bit()) {
			return base + "x32.dll";
		} else if (com.sun.jna.Platform.isWindows() && com.sun.jna.Platform.isIntel()
				&& com.sun.jna.Platform.is64Bit()) {
			return base + "x64.dll";
		} else {
			throw new java.lang.Error("OS not supported");
		}
	}

	public KeyGenerator() throws KeyGeneratorException {
		try {
			File dllFile = Native
					.extractFromResourcePath("/de/obvovan/adansonia/dtcoupdate/cable/keygenerator/" + getNative());
			INSTANCE = Native.load(dllFile.getAbsolutePath(), KeyGeneratorImp.class);
			Objects.requireNonNull(INSTANCE, "Dll not loaded");

		} catch (Exception e) {
			throw new KeyGeneratorException("Failed to load dll", e);
		}
	}

	/**
	 * Takes the seed and generates a key with the key generator DLL.
	 * 
	 * @param seed The seed, must be longer than 4 bytes
	 * @return The generated key
	 * @throws KeyGeneratorException If the seed is too short or the DLL reports an error
	 */
	public byte[] generateKey(byte[] seed) throws KeyGeneratorException {
		// A seed of four bytes or fewer is rejected before any native call; the cable helper
		// passes eight.
		if (seed.length <= 4) {
			throw new KeyGeneratorException("Bad seed with length: " + seed.length);
		}

		WinDef.UCHAR[] iSeedArray = new WinDef.UCHAR[seed.length];
		WinDef.USHORT iSeedArraySize = new WinDef.USHORT(seed.length);
		for (int i = 0; i < seed.length; i++) {
			iSeedArray[i] = new WinDef.UCHAR(seed[i]);
		}

		WinDef.UINT iSecurityLevel = new WinDef.UINT(1);

		WinDef.CHAR[] iVariant = new WinDef.CHAR[16];

		int outputArraySize = 16;
		// this is the output byte[]
		WinDef.UCHAR[] ioKeyArray = new WinDef.UCHAR[outputArraySize];
		WinDef.UINT iKeyArraySize = new WinDef.UINT(outputArraySize);

		IntByReference oSize = new IntByReference();

		int returnVal = INSTANCE.GenerateKeyEx(iSeedArray, iSeedArraySize, iSecurityLevel, iVariant, ioKeyArray,
				iKeyArraySize, oSize);

		if (returnVal != 0) {
			throw new KeyGeneratorException(returnVal);
		}

		// The DLL reports the key length in oSize; a length above the 16-byte buffer is treated as
		// an error instead of being read past the buffer.
		if (outputArraySize < oSize.getValue()) {
			throw new KeyGeneratorException("Array size to small");
		}

		byte[] key = new byte[oSize.getValue()];
		for (int i = 0; i < oSize.getValue(); i++) {
			key[i] = ioKeyArray[i].byteValue();
		}

		return key;
	}

	interface KeyGeneratorImp extends Library {
		public int GenerateKeyEx(WinDef.UCHAR[] seedArray, WinDef.USHORT seedArraySize, WinDef.UINT securityLevel,
				WinDef.CHAR[] variant, WinDef.UCHAR[] keyArray, WinDef.UINT keyArraySize, IntByReference sizeOut);
	}
}
