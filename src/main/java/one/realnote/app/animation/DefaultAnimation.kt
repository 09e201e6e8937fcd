/*
 * Holds the identity pose for 1000 ms; create's fallback for unknown names.
 */
package one.realnote.app.animation

class DefaultAnimation : Animation(1000)
