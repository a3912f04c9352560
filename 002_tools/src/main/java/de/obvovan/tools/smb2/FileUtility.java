/*
 * Copies one file from an SMB share to a local path using the smbj library. The credentials are
 * built once, when the object is constructed, and reused on every download. Each download opens
 * its own client, connection, session and share, and checks that the remote file and the local
 * parent folder exist. It then copies the bytes in 1 MB chunks and prints and rethrows any
 * failure.
 */
package de.obvovan.tools.smb2;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SmbPath;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

public class FileUtility {

    private AuthenticationContext auth;

    /**
     * The password must not be null, because it is converted to a char array.
     */
    public FileUtility(String userName, String password, String domain) {
        auth = new AuthenticationContext(userName, password.toCharArray(), domain);
    }

    public FileUtility(AuthenticationData auth) {
        this.auth = auth.getAuthenticationContext();
    }

    public void downloadFile(String sourceFile, Path destinationFile) throws IOException {
        SmbPath smbPath = SmbPath.parse(sourceFile);
        downloadFile(smbPath, destinationFile);
    }

    public void downloadFile(SmbPath smbFile, Path destinationFile) throws IOException {
        SmbConfig config = SmbConfig.builder().withMultiProtocolNegotiate(true).build();
        // Try-with-resources closes the share, then the session, connection and client, even when
        // the copy fails.
        try (SMBClient client = new SMBClient(config);
             Connection connection = client.connect(smbFile.getHostname());
             Session session = connection.authenticate(auth);
             DiskShare share = (DiskShare) session.connectShare(smbFile.getShareName());) {
            if(!share.fileExists(smbFile.getPath()))
                throw new IOException("Source file not exists.");
            Path destinationFolder = destinationFile.getParent();
            // A bare file name has no parent, so it skips this check and resolves against the
            // working directory.
            if(destinationFolder != null && Files.notExists(destinationFolder))
                throw new IOException("Destination folder not exists.");
            // FILE_OPEN opens only an existing file, and SMB2ShareAccess.ALL lets other clients
            // keep using the file meanwhile.
            try(File shareFile = share.openFile(smbFile.getPath(),EnumSet.of(AccessMask.GENERIC_READ),null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN,null);
                InputStream in = shareFile.getInputStream();
                OutputStream out = Files.newOutputStream(destinationFile)){
                int currentRead = 0;
                byte[] buffer = new byte[1024*1024]; //1MB
                // Only the bytes actually read are written, so a 2.5 MB file arrives as 1 MB, 1 MB
                // and then 0.5 MB.
                while((currentRead = in.read(buffer))!=-1){
                    out.write(buffer,0,currentRead);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            // Precise rethrow keeps this within the declared IOException.
            throw e;
        }
    }
}
