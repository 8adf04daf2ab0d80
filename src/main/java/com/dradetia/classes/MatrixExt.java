/*
 * Extends Matrix without adding anything, so it behaves as a plain Matrix.
 */
package com.dradetia.classes;

import android.graphics.Matrix;

public class MatrixExt extends Matrix{

}
