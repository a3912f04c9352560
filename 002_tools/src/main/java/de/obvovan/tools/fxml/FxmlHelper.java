/*
 * Single-method contract for building an FXMLLoader from a controller class.
 */
package de.obvovan.tools.fxml;

import java.io.IOException;

import javafx.fxml.FXMLLoader;

@FunctionalInterface
public interface FxmlHelper {

    FXMLLoader getLoader(final Class<?> clazz) throws IOException;

}
