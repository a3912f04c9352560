/*
 * Checks that UpdateMatrix, loaded from XML text, maps a short software version to its update
 * entry, that an unknown version finds nothing and that truncated XML fails to load.
 */
package de.obvovan.adansonia.dtcoupdate.updatematrix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UpdateMatrixTest {

    /**
     * Two entries share 003.004, so the tests can see which one wins; only the first has a
     * certFileName.
     */
    private static final String MATRIX = "<updateMatrix>"
            + "<entry><sourceVersion>003.004</sourceVersion><updateFileName>first.zip</updateFileName>"
            + "<certFileName>first.cert</certFileName></entry>"
            + "<entry><sourceVersion>003.004</sourceVersion><updateFileName>second.zip</updateFileName></entry>"
            + "<entry><sourceVersion>002.010</sourceVersion><updateFileName>old.zip</updateFileName></entry>"
            + "</updateMatrix>";

    @Test
    void findsTheEntryOfASoftwareVersion() throws Exception {
        UpdateMatrix matrix = UpdateMatrix.load(MATRIX);

        // 0x0304 selects 003.004 and 0x0210 selects 002.010, so each byte of the short appears as
        // its hex digits padded to three places.
        assertEquals("first.cert", matrix.checkUpdateMatrix((short) 0x0304).get().getCertFileName());
        assertEquals("old.zip", matrix.checkUpdateMatrix((short) 0x0210).get().getUpdateFileName());
    }

    @Test
    void unknownVersionsAndBrokenFilesFindNothing() throws Exception {
        // When two entries match, the first in document order is returned, so second.zip is not.
        assertEquals("first.zip", UpdateMatrix.load(MATRIX).checkUpdateMatrix((short) 0x0304).get().getUpdateFileName());
        assertFalse(UpdateMatrix.load(MATRIX).checkUpdateMatrix((short) 0x0305).isPresent());
        assertThrows(UpdateMatrixException.class, () -> UpdateMatrix.load("<updateMatrix><entry>"));
    }
}
