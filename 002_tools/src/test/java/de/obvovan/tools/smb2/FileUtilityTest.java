/*
 * Downloads a file through FileUtility from a Samba share that samba.sh starts locally before the
 * tests and stops after them. The share lives under the shared temporary folder, where the test
 * file is written once Samba is running. Both constructor forms of FileUtility are used, one
 * taking AuthenticationData and one taking the three strings.
 */
package de.obvovan.tools.smb2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Downloads from a Samba server that samba.sh starts on 127.0.0.1:445; needs root and Samba.
 */
class FileUtilityTest {

    private static final String USER = "smbexample";
    private static final String PASSWORD = "Smb-Secret1";

    @TempDir
    static Path dir;

    /**
     * Runs bash samba.sh with the given arguments, from the current working directory, and
     * requires exit code 0.
     */
    private static void samba(String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = "bash";
        command[1] = "samba.sh";
        System.arraycopy(args, 0, command, 2, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @BeforeAll
    static void startSamba() throws Exception {
        samba("start", dir.resolve("samba").toString(), USER, PASSWORD);
        // Written after start, so the script has created the share folder by then.
        Files.writeString(dir.resolve("samba/share/report.txt"), "report");
    }

    @AfterAll
    static void stopSamba() throws Exception {
        samba("stop", dir.resolve("samba").toString());
    }

    @Test
    void downloadsAFileFromTheShare() throws Exception {
        Path destination = dir.resolve("report.txt");
        new FileUtility(new AuthenticationData(USER, PASSWORD, "")).downloadFile("\\\\127.0.0.1\\share\\report.txt", destination);
        assertEquals("report", Files.readString(destination));
    }

    @Test
    void missingSourceOrDestinationFolderIsAnIOException() {
        FileUtility fileUtility = new FileUtility(USER, PASSWORD, "");
        // A missing remote file and a missing local parent folder must both come out as
        // IOException.
        assertThrows(IOException.class, () -> fileUtility.downloadFile("\\\\127.0.0.1\\share\\missing.txt", dir.resolve("missing.txt")));
        assertThrows(IOException.class, () -> fileUtility.downloadFile("\\\\127.0.0.1\\share\\report.txt", dir.resolve("no/folder/report.txt")));
    }
}
