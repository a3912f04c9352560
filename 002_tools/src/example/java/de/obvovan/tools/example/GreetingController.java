package de.obvovan.tools.example;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Controller of GreetingView.fxml; its texts come from Greeting.properties.
 */
public class GreetingController {

    /**
     * Set by FXMLLoader from the element with fx:id greeting; null until loaded.
     */
    @FXML
    private Label greeting;

    public String getGreeting() {
        return greeting.getText();
    }

}
