/*
 * Checked exception for key generator failures; its constructors are package-private, so only this
 * package creates it. The int constructor turns a DLL return code into text, e.g. 2 gives "Error
 * Code 2: KGRE_SeedInvalid" and 9 gives "Error Code 9: Unknown".
 */
package de.obvovan.adansonia.dtcoupdate.cable.keygenerator;

import de.obvovan.adansonia.dtcoupdate.DtcoUpdateException;

public class KeyGeneratorException extends DtcoUpdateException {
	
	private static final long serialVersionUID = -4620989780752018410L;

	KeyGeneratorException(String message) {
		super(message);
	}
	
	KeyGeneratorException(String message, Throwable t) {
		super(message, t);
	}
	
	KeyGeneratorException(int dllErrorCode) {
		super(createMessageForDllErrorCode(dllErrorCode));
	}

	private static String createMessageForDllErrorCode(int dllErrorCode) {
		String message = "Error Code " + dllErrorCode + ": ";
		if (dllErrorCode == 1) {
			message += "KGRE_SecAccessTypeInvalid";
		} else if (dllErrorCode == 2) {
			message += "KGRE_SeedInvalid";
		} else if (dllErrorCode == 3) {
			message += "KGRE_KeyInvalid";
		} else if (dllErrorCode == 4) {
			message += "KGRE_UnspecifiedError";
		} else {
			message += "Unknown";
		}
		return message;
	}
}
