/*
 * Reads six header bytes starting at offset 0x0a while the object is built, and classifies the
 * file as BASE or SWUM from the first of them. The first two bytes must be equal. A read failure,
 * a too-short file or any other type byte stops construction with UpfFilexException. All six bytes
 * stay available as headerPadding.
 */
package de.obvovan.adansonia.dtcoupdate.updatefiles.upf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpfFile {

	private UpfType upfType;
	private Path path;
	private byte[] headerPadding;
	
	public UpfFile(Path path) throws UpfFilexException {
		this.path = path;
		
		try(SeekableByteChannel sbc = Files.newByteChannel(path)) {
			
			// If this offset is past the end of the file, the read below fills nothing and the
			// cut-off check rejects the file.
			sbc.position(0x0a);
			
			ByteBuffer bb = ByteBuffer.allocate(6);
			// A file that ends before these six bytes has no whole header.
			sbc.read(bb);
			if(bb.hasRemaining()) {
				throw new UpfFilexException("UPF Header is cut off");
			}
			headerPadding = bb.array();
			
			// Only the first two bytes are compared with each other, and the remaining four are
			// kept without any check.
			if(headerPadding[0] != headerPadding[1]) {
				throw new UpfFilexException("HeaderBytes don't match");
			}
			
			byte headerByte = headerPadding[0];
			
			if(headerByte == 0x00 || headerByte == 0x1 || headerByte == 0x3) {
				this.upfType = UpfType.BASE;
			} else if(headerByte == 0x2) {
				this.upfType = UpfType.SWUM;
			} else {
				throw new UpfFilexException("Bad updatefile with header byte " +  String.format("%02X ", headerByte));
			}
		
		} catch (IOException e) {
			throw new UpfFilexException("Can't read UPF Header", e);
		}
		
	}

	public UpfType getUpfType() {
		return upfType;
	}

	public Path getPath() {
		return path;
	}	
	
	public byte[] getHeaderPadding() {
		return headerPadding;
	}

}
