/*
 * Holds one value's real and imaginary parts; abs() is its magnitude, taken with hypot.
 */
package com.cytato.function.SPL;

/**
 * Immutable complex number for the FFT.
 */
public class Complex {
	final double re;
	final double im;

	public Complex(double re, double im) {
		this.re = re;
		this.im = im;
	}

	public double abs() {
		return Math.hypot(re, im);
	}
}
