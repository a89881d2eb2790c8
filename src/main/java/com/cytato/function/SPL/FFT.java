/*
 * Splits the input into even and odd positions, transforms each half recursively, then joins them
 * with butterflies. Every level allocates fresh arrays and never changes the input.
 */
package com.cytato.function.SPL;

/**
 * Recursive radix-2 Cooley-Tukey FFT; the length must be a power of 2 (Recorder passes 4096).
 */
public class FFT {
	public static Complex[] fft(Complex[] x) {
		int n = x.length;
		if (n == 1) {
			return new Complex[] { x[0] };
		}
		// An odd length above 1 is refused at whatever level it appears; 6 halves to 3 and throws
		// there.
		if (n % 2 != 0) {
			throw new IllegalArgumentException("length is not a power of 2");
		}
		Complex[] half = new Complex[n / 2];
		for (int k = 0; k < n / 2; k++) {
			half[k] = x[2 * k];
		}
		Complex[] even = fft(half);
		for (int k = 0; k < n / 2; k++) {
			half[k] = x[2 * k + 1];
		}
		Complex[] odd = fft(half);

		Complex[] y = new Complex[n];
		for (int k = 0; k < n / 2; k++) {
			double angle = -2 * k * Math.PI / n;
			double cos = Math.cos(angle), sin = Math.sin(angle);
			// odd[k] turned by the twiddle factor e^(-2πik/n)
			double re = odd[k].re * cos - odd[k].im * sin;
			double im = odd[k].re * sin + odd[k].im * cos;
			y[k] = new Complex(even[k].re + re, even[k].im + im);
			// The second half takes the minus sign because the twiddle for k+n/2 is the negative
			// of the one for k; with n=2 this gives x0+x1 and x0-x1.
			y[k + n / 2] = new Complex(even[k].re - re, even[k].im - im);
		}
		return y;
	}
}
