// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Material (not served here): keeps its colour or
// texture and the parameters set on it.
package com.google.ar.sceneform.rendering;

import java.util.HashMap;
import java.util.Map;

public class Material {
    /**
     * Unlike Sceneform, parameters are only recorded here and never passed to a renderer.
     */
    private final Map<String, Object> parameters = new HashMap<>();
    private final boolean transparent;

    Material(boolean transparent) {
        this.transparent = transparent;
    }

    void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    public void setFloat(String name, float value) {
        parameters.put(name, value);
    }

    public void setFloat4(String name, Color value) {
        parameters.put(name, value);
    }

    public void setExternalTexture(String name, ExternalTexture texture) {
        parameters.put(name, texture);
    }

    public Material makeCopy() {
        Material copy = new Material(transparent);
        copy.parameters.putAll(parameters);
        return copy;
    }
}
