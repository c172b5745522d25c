/*
 * Lazily creates one shared controller. getInstance is synchronized, so concurrent first calls
 * cannot build two instances.
 */
package com.amazon.atozm.update;

public class InAppUpdateController {
    public static InAppUpdateController instance = null;

    private InAppUpdateController() {
    }

    public static synchronized InAppUpdateController getInstance() {
        if (instance == null) {
            instance = new InAppUpdateController();
        }
        return instance;
    }
}
