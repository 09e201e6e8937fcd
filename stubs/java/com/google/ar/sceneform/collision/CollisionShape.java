// Stand-in for Sceneform's com.google.ar.sceneform.collision.CollisionShape (not served here): base of collision shapes.
package com.google.ar.sceneform.collision;

public abstract class CollisionShape {
    /**
     * Intersects the ray (in the shape's own space) with the shape. On a hit, fills result with the
     * distance along the ray and the point, and returns true.
     */
    public abstract boolean rayIntersection(Ray ray, RayHit result);
}
