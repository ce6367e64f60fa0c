package com.calnemex.chat.ui.animation;

/**
 * A two-dimensional vector, one cell of a flow field.
 */
public class Vector
{
	private final double fX;
	private final double fY;

	private Vector(double pX, double pY)
	{
		fX = pX;
		fY = pY;
	}

	public static Vector newVector(double pX, double pY)
	{
		return new Vector(pX, pY);
	}
}
