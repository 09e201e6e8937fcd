// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Vertex (not served here): a mesh vertex
// (position, normal, UV).
package com.google.ar.sceneform.rendering;

import com.google.ar.sceneform.math.Vector3;

public class Vertex {
    public static class UvCoordinate {
        public float x;
        public float y;

        public UvCoordinate(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    private final Vector3 position;
    /**
     * Normal and UV are stored but nothing here reads them; only the position feeds the bounds,
     * whereas Sceneform puts all three into the vertex buffer.
     */
    private final Vector3 normal;
    private final UvCoordinate uvCoordinate;

    private Vertex(Builder builder) {
        position = builder.position;
        normal = builder.normal;
        uvCoordinate = builder.uvCoordinate;
    }

    Vector3 getPosition() {
        return position;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Vector3 position = Vector3.zero();
        private Vector3 normal;
        private UvCoordinate uvCoordinate;

        public Builder setPosition(Vector3 position) {
            this.position = new Vector3(position);
            return this;
        }

        public Builder setNormal(Vector3 normal) {
            this.normal = normal != null ? new Vector3(normal) : null;
            return this;
        }

        public Builder setUvCoordinate(UvCoordinate uvCoordinate) {
            this.uvCoordinate = uvCoordinate;
            return this;
        }

        public Vertex build() {
            return new Vertex(this);
        }
    }
}
