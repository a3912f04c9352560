/*
 * Holds an update matrix parsed from XML text, as a list of entries. Each entry links a source
 * software version to an update file name, a certificate file name and changelog texts. load turns
 * the text into an instance through JAXB, which uses the no-argument constructor and the setters.
 * checkUpdateMatrix converts a numeric device version to text with Helper and returns the first
 * entry whose source version equals that text.
 */
package de.obvovan.adansonia.dtcoupdate.updatematrix;

import de.obvovan.adansonia.dtcoupdate.Helper;
import de.obvovan.adansonia.dtcoupdate.LoggerOverwrite;
import de.obvovan.tools.marshaller.GenericMarshaller;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With property access, JAXB binds only getter/setter pairs, so the logger field, which has
 * neither, is never read from or written to XML.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class UpdateMatrix {

	/**
	 * The constructor replaces this with whatever LoggerOverwrite returns for it, and that
	 * includes instances JAXB creates during load.
	 */
	private Logger logger =  LoggerFactory.getLogger(UpdateMatrix.class);
	
	/**
	 * Name for the matrix file. This class never uses it itself, because load takes the file's
	 * text rather than a path.
	 */
	public final static String FILENAME = "UpdateMatrix.xml";
	
	/**
	 * Starts empty, so a document without entry elements gives an empty list and every lookup
	 * returns an empty Optional.
	 */
	private List<UpdateMatrixEntry> entries = new LinkedList<>();
	
	
	public UpdateMatrix() {
		logger = LoggerOverwrite.getInstance().returnLoggerOverride(logger);
	}
	
	/**
	 * Only JAXBException is wrapped, kept as the cause of UpdateMatrixException; any other runtime
	 * failure from the marshaller passes through unchanged.
	 */
	public static UpdateMatrix load(String fileContent) throws UpdateMatrixException {
		try {
			return GenericMarshaller.unmarshallFromString(fileContent, UpdateMatrix.class);
		} catch (JAXBException e) {
			throw new UpdateMatrixException("Failed to load update matrix", e);
		}
	}
	
	/**
	 * Walks the entries in list order and compares the version text with exact, case-sensitive
	 * string equality. The first match wins, so a later entry with the same source version is
	 * never returned, and an entry with a null source version never matches. With no match it logs
	 * at info level and returns an empty Optional rather than null.
	 */
	public Optional<UpdateMatrixEntry> checkUpdateMatrix(short swVersion) {
		String dtcoSoftwareVersion = Helper.convertDtcoVersionToString(swVersion);
		UpdateMatrixEntry upgradeMatrixEntry = null;
		for(UpdateMatrixEntry matrixEntry : getEntries()) {
			if(dtcoSoftwareVersion.equals(matrixEntry.getSourceVersion())) {
				upgradeMatrixEntry = matrixEntry;
				break;
			}
		}
		if(upgradeMatrixEntry == null) {
			logger.info("Found no fitting upgrade matrix entry");
		}
		return Optional.ofNullable(upgradeMatrixEntry);
	}
	
	
	/**
	 * Without a wrapper annotation, each list item is a separate entry element placed directly
	 * under the root element.
	 */
	@XmlElement(name="entry")
	public List<UpdateMatrixEntry> getEntries() {
		return entries;
	}

	/**
	 * Stores the given list itself, not a copy, so later changes the caller makes to it show up in
	 * lookups.
	 */
	public void setEntries(List<UpdateMatrixEntry> entries) {
		this.entries = entries;
	}
	
	/**
	 * One row of the matrix. It has no accessor annotation of its own, so JAXB binds its public
	 * getter/setter pairs, each as a child element named after the property, such as sourceVersion
	 * or changelogFR.
	 */
	public static class UpdateMatrixEntry {
	
		/**
		 * Must be in exactly the text form that Helper.convertDtcoVersionToString produces,
		 * because checkUpdateMatrix matches it character for character.
		 */
		private String sourceVersion;
		/**
		 * Kept as the plain text from the XML, and nothing here checks that such a file exists.
		 */
		private String updateFileName;
		private String certFileName;

		/**
		 * Default changelog text. Each suffixed field below is filled from its own element of the
		 * same name, and any element missing from the XML leaves its field null.
		 */
		private String changelog;
		
		private String changelogBE;
		private String changelogBG;
		private String changelogBS;
		private String changelogCS;
		private String changelogDA;
		private String changelogDE;
		private String changelogEL;
		private String changelogES;
		private String changelogFI;
		private String changelogFR;
		private String changelogHR;
		private String changelogHU;
		private String changelogIS;
		private String changelogIT;
		private String changelogLT;
		private String changelogLV;
		private String changelogMK;
		private String changelogNL;
		private String changelogNO;
		private String changelogPL;
		private String changelogPT;
		private String changelogRO;
		private String changelogRU;
		private String changelogSK;
		private String changelogSL;
		private String changelogSR;
		private String changelogSV;
		private String changelogTR;
		private String changelogUK;
		
		
		public String getSourceVersion() {
			return sourceVersion;
		}
		public void setSourceVersion(String sourceVersion) {
			this.sourceVersion = sourceVersion;
		}
		public String getUpdateFileName() {
			return updateFileName;
		}
		public void setUpdateFileName(String updateFileName) {
			this.updateFileName = updateFileName;
		}
		public String getCertFileName() {
			return certFileName;
		}
		public void setCertFileName(String certFileName) {
			this.certFileName = certFileName;
		}
		public String getChangelog() {
			return changelog;
		}
		public void setChangelog(String changelog) {
			this.changelog = changelog;
		}
		
		
		/**
		 * Each getter/setter pair here defines one XML element name. Renaming a method renames the
		 * element it reads, and existing matrix files would then no longer fill that field.
		 */
		public String getChangelogBE() {
			return changelogBE;
		}
		public void setChangelogBE(String changelogBE) {
			this.changelogBE = changelogBE;
		}
		public String getChangelogBG() {
			return changelogBG;
		}
		public void setChangelogBG(String changelogBG) {
			this.changelogBG = changelogBG;
		}
		public String getChangelogBS() {
			return changelogBS;
		}
		public void setChangelogBS(String changelogBS) {
			this.changelogBS = changelogBS;
		}
		public String getChangelogCS() {
			return changelogCS;
		}
		public void setChangelogCS(String changelogCS) {
			this.changelogCS = changelogCS;
		}
		public String getChangelogDA() {
			return changelogDA;
		}
		public void setChangelogDA(String changelogDA) {
			this.changelogDA = changelogDA;
		}
		public String getChangelogEL() {
			return changelogEL;
		}
		public void setChangelogEL(String changelogEL) {
			this.changelogEL = changelogEL;
		}
		public String getChangelogES() {
			return changelogES;
		}
		public void setChangelogES(String changelogES) {
			this.changelogES = changelogES;
		}
		public String getChangelogFI() {
			return changelogFI;
		}
		public void setChangelogFI(String changelogFI) {
			this.changelogFI = changelogFI;
		}
		public String getChangelogFR() {
			return changelogFR;
		}
		public void setChangelogFR(String changelogFR) {
			this.changelogFR = changelogFR;
		}
		public String getChangelogHR() {
			return changelogHR;
		}
		public void setChangelogHR(String changelogHR) {
			this.changelogHR = changelogHR;
		}
		public String getChangelogHU() {
			return changelogHU;
		}
		public void setChangelogHU(String changelogHU) {
			this.changelogHU = changelogHU;
		}
		public String getChangelogIS() {
			return changelogIS;
		}
		public void setChangelogIS(String changelogIS) {
			this.changelogIS = changelogIS;
		}
		public String getChangelogIT() {
			return changelogIT;
		}
		public void setChangelogIT(String changelogIT) {
			this.changelogIT = changelogIT;
		}
		public String getChangelogLT() {
			return changelogLT;
		}
		public void setChangelogLT(String changelogLT) {
			this.changelogLT = changelogLT;
		}
		public String getChangelogLV() {
			return changelogLV;
		}
		public void setChangelogLV(String changelogLV) {
			this.changelogLV = changelogLV;
		}
		public String getChangelogMK() {
			return changelogMK;
		}
		public void setChangelogMK(String changelogMK) {
			this.changelogMK = changelogMK;
		}
		public String getChangelogNL() {
			return changelogNL;
		}
		public void setChangelogNL(String changelogNL) {
			this.changelogNL = changelogNL;
		}
		public String getChangelogNO() {
			return changelogNO;
		}
		public void setChangelogNO(String changelogNO) {
			this.changelogNO = changelogNO;
		}
		public String getChangelogPL() {
			return changelogPL;
		}
		public void setChangelogPL(String changelogPL) {
			this.changelogPL = changelogPL;
		}
		public String getChangelogPT() {
			return changelogPT;
		}
		public void setChangelogPT(String changelogPT) {
			this.changelogPT = changelogPT;
		}
		public String getChangelogRO() {
			return changelogRO;
		}
		public void setChangelogRO(String changelogRO) {
			this.changelogRO = changelogRO;
		}
		public String getChangelogRU() {
			return changelogRU;
		}
		public void setChangelogRU(String changelogRU) {
			this.changelogRU = changelogRU;
		}
		public String getChangelogSK() {
			return changelogSK;
		}
		public void setChangelogSK(String changelogSK) {
			this.changelogSK = changelogSK;
		}
		public String getChangelogSL() {
			return changelogSL;
		}
		public void setChangelogSL(String changelogSL) {
			this.changelogSL = changelogSL;
		}
		public String getChangelogSR() {
			return changelogSR;
		}
		public void setChangelogSR(String changelogSR) {
			this.changelogSR = changelogSR;
		}
		public String getChangelogSV() {
			return changelogSV;
		}
		public void setChangelogSV(String changelogSV) {
			this.changelogSV = changelogSV;
		}
		public String getChangelogTR() {
			return changelogTR;
		}
		public void setChangelogTR(String changelogTR) {
			this.changelogTR = changelogTR;
		}
		public String getChangelogUK() {
			return changelogUK;
		}
		public void setChangelogUK(String changelogUK) {
			this.changelogUK = changelogUK;
		}
		public String getChangelogDE() {
			return changelogDE;
		}
		public void setChangelogDE(String changelogDE) {
			this.changelogDE = changelogDE;
		}
		
		
	}
	
	
	
}
