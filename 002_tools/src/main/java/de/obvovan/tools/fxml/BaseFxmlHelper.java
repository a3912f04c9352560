package de.obvovan.tools.fxml;

public class BaseFxmlHelper extends AbstractFxmlHelper {

    /**
     * Leaves resource loading switched on.
     */
    public BaseFxmlHelper() {
    }

    /**
     * If skiped reasource loading no resoucebundle will be injected.
     * This will cause an error if you want access the resourcebundle
     * but potentionaly the location is undefined. This can be useful
     * when creating some runtime contet to that the baseview will be created but
     * a new subcontent will be injected with its own resourcebundle.
     *
     * @param skipRessourceLoading  Whether the resource bundle should not be loaded
     */
    public BaseFxmlHelper(final Boolean skipRessourceLoading) {
        // A null argument is stored as given and only fails later, in getLoader.
        this.skipRessourceLoading = skipRessourceLoading;
    }

    /**
     * Handles the default case to instantiate a controller.
     * @see #getLoader
     *
     * @param clazz     Type of Controller class
     * @return          Instance of that class
     */
    @Override
    protected Object getController(final Class<?> clazz) {
        try {
            // Requires an accessible no-argument constructor. Failures are wrapped unchecked
            // because the controller factory cannot throw checked exceptions.
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException ex) {
            throw new RuntimeException("Failed to create class " + clazz.getName(), ex);
        }
    }

}
