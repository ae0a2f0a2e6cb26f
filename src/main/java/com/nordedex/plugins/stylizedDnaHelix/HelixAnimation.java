package com.nordedex.plugins.stylizedDnaHelix;

/**
 * An animation of the stylized DNA helix that runs once started.
 */
public interface HelixAnimation {
    /**
     * Starts the animation.
     */
    void start();
}
