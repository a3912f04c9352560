/*
 * Checks that a logger set through LoggerOverwrite reaches only UpdateMatrix objects built after
 * the call. A dynamic proxy of the slf4j Logger collects the first argument of each info call.
 * Both matrices run the same check, yet exactly one message is expected, so the matrix built
 * before the call must log elsewhere.
 */
package de.obvovan.adansonia.dtcoupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.obvovan.adansonia.dtcoupdate.updatematrix.UpdateMatrix;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

class LoggerOverwriteTest {

    @Test
    void classesMadeAfterTheCallLogToTheGivenLogger() {
        List<String> messages = new ArrayList<>();
        Logger logger = (Logger) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Logger.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("info")) {
                        messages.add(String.valueOf(args[0]));
                    }
                    // Boolean methods, such as level checks, answer true so that logging goes
                    // ahead; null suits the void logging methods.
                    return method.getReturnType() == boolean.class ? true : null;
                });
        UpdateMatrix before = new UpdateMatrix();
        LoggerOverwrite.setInstanceLogger(logger);
        try {
            new UpdateMatrix().checkUpdateMatrix((short) 0x0101);
            before.checkUpdateMatrix((short) 0x0101);
        } finally {
            // The reset is in finally so that it runs even when a check throws.
            LoggerOverwrite.setInstanceLogger(null);
        }

        assertEquals(List.of("Found no fitting upgrade matrix entry"), messages);
    }
}
