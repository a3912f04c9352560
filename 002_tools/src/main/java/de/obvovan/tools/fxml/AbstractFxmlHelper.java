package de.obvovan.tools.fxml;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;

/**
 * Subclasses decide only how controllers are created. The naming and lookup of view and bundle are
 * fixed here.
 */
public abstract class AbstractFxmlHelper implements FxmlHelper {

    private static final String VIEW_FXML = "View.fxml";

    private static final String CONTROLLER = "Controller";

    /**
     * This is a boxed Boolean, so a null value throws NullPointerException when getLoader unboxes
     * it.
     */
    protected Boolean skipRessourceLoading = false;

    /**
     * This helperfunction makes it easier to always use the same patterns to load fxml.
     * If you follow the convention overs configuration setup this function will find your
     * required view etc.
     *
     * To use the function you have to pass your controller class. It will use
     * {@link #getController} to load the instance of it and set it as controller.
     * It uses the controller class to get any existing resourcebundle.
     * After that it looks up the fxml file in the same folder with the same name
     * as the class file (except it ends with View.fxml instead of Controller.java for example).
     *
     * Convention over configuration means in this case that you have the
     * com/example/package.CustomClassController.java with a resource bundle
     * of com/example/package.CustomClass_XY.properties it will load all keys in the resource
     * bundle within the fxml file from the same path com/example/package.CustomClassView.fxml.
     *
     * If you don't want to load a resource file set {@link #skipRessourceLoading}.
     *
     * @param controllerClass                           Type of the controller class
     * @return                                          Initialized FXMLLoader in which the
     *                                                  static fxml tags could be replaced
     * @throws java.io.IOException                      If loading of something inaccessible
     */
    @Override
    public FXMLLoader getLoader(final Class<?> controllerClass) throws IOException {
        final FXMLLoader loader = new FXMLLoader();
        // The factory serves controllers that the FXML file itself requests, while the root
        // controller is set directly below. Both go through getController.
        loader.setControllerFactory(this::getController);
        loader.setController(getController(controllerClass));
        if (!skipRessourceLoading) {
            // A missing bundle throws MissingResourceException, which is unchecked and not
            // declared here.
            loader.setResources(getResourceLocation(controllerClass));
        }
        // The location is null when no matching file exists. The loader is still returned and
        // fails only when loading.
        loader.setLocation(getControllerLocation(controllerClass));
        return loader;
    }

    /**
     * Get the resource bundle named after the controller class without its
     * "Controller" suffix, for the default locale.
     *
     * @param controllerClass   Class which controller discovery can work
     * @return                  The loaded resource bundle
     */
    private ResourceBundle getResourceLocation(final Class<?> controllerClass) {
        // The dotted full name becomes the bundle base name, e.g.
        // com.example.CustomClassController gives com.example.CustomClass. Anonymous and local
        // classes have no canonical name and yield null here.
        String viewName = controllerClass.getCanonicalName();

        if (viewName.endsWith(CONTROLLER)) {
            viewName = viewName.substring(0, viewName.length() - CONTROLLER.length());
        }

        return ResourceBundle.getBundle(viewName, Locale.getDefault());
    }

    /**
     * Get the location of the fxml file next to the controller class, named after
     * the controller class with "Controller" replaced by "View.fxml".
     *
     * @param controllerClass   Class which controller discovery can work
     * @return                  URL of the fxml file
     */
    protected URL getControllerLocation(final Class<?> controllerClass) {
        // Class.getResource resolves a simple name next to the class. CustomClassController gives
        // CustomClassView.fxml, and a class Foo without the suffix gives FooView.fxml.
        String viewName = controllerClass.getSimpleName();

        if (viewName.endsWith(CONTROLLER)) {
            viewName = viewName.substring(0, viewName.length() - CONTROLLER.length());
        }

        viewName += VIEW_FXML;

        return controllerClass.getResource(viewName);
    }

    /**
     * Function which gets called eveytime someone tries to load a view.
     *
     * If you want to stage a custon get/set controller bevaiour this is the place
     * to put it in.
     *
     * @param controllerClass   Type of the controller class
     * @return                  Instance of controllerClass
     */
    protected abstract Object getController(Class<?> controllerClass);

}
