/*
 * The two update file kinds that UpfFile derives from its header byte.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.upf;

public enum UpfType {

	BASE,
	SWUM
}
