/*
 * Holds static int drawable ids; Ship passes cloud when creating its particle effects.
 */
package com.synolia.render;

/**
 * Drawable resource ids
 */
public final class Drawables {
   public static int athmos = 2130837505;
   public static int cloud = 2130837519;
}
