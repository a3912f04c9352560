/*
 * Loads GreetingView through BaseFxmlHelper on a running JavaFX toolkit and checks that the label
 * carries its text from the resource bundle, and that loading fails when the helper is built with
 * true.
 */
package de.obvovan.tools.fxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.obvovan.tools.example.GreetingController;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs a display: run under xvfb-run.
 */
class BaseFxmlHelperTest {

    @BeforeAll
    static void startToolkit() throws Exception {
        // Waiting up to 10 seconds for the block to run makes sure the toolkit is up before any
        // test calls runLater.
        CompletableFuture<Void> started = new CompletableFuture<>();
        Platform.startup(() -> started.complete(null));
        started.get(10, TimeUnit.SECONDS);
    }

    @AfterAll
    static void stopToolkit() {
        Platform.exit();
    }

    /**
     * Loads the view on the JavaFX thread and returns its controller's greeting.
     */
    private static String loadGreeting(FxmlHelper helper) throws Exception {
        CompletableFuture<String> greeting = new CompletableFuture<>();
        // The load runs on the JavaFX application thread, and the future carries the greeting or
        // the failure back to the test thread.
        Platform.runLater(() -> {
            try {
                FXMLLoader loader = helper.getLoader(GreetingController.class);
                loader.load();
                greeting.complete(loader.<GreetingController>getController().getGreeting());
            } catch (Exception e) {
                greeting.completeExceptionally(e);
            }
        });
        try {
            return greeting.get(10, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    void loadsTheViewWithItsControllerAndBundle() throws Exception {
        assertEquals("Hello from the resource bundle", loadGreeting(new BaseFxmlHelper()));
    }

    @Test
    void withoutResourceLoadingTheBundleKeysCannotBeResolved() {
        // With true, the loader cannot resolve the bundle keys named in the view, and the load
        // fails with an IOException.
        assertThrows(IOException.class, () -> loadGreeting(new BaseFxmlHelper(true)));
    }
}
