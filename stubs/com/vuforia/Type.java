/* Stand-in for Vuforia 5.x's com.vuforia.Type: the class type that names a kind of tracker. */
package com.vuforia;

public class Type {
}
