/**
 * Signed fixed-point helpers with 12 fraction bits, so 4096 stands for 1.0; fromInt(3) is 12288.
 */
final public class FixedMath
{
	private final static int SHIFT = 12;
	/**
	 * Half of one unit (2048), added before shifting so Round goes to nearest rather than toward
	 * negative infinity.
	 */
	private final static int ROUND_BIT = 1 << (SHIFT-1);
	private final static int FRACTION_MASK = (1 << SHIFT) - 1;
	private final static int HIGH_FRACTION_MASK = ~FRACTION_MASK;

	// sine of 0..90 degrees in 12-bit fixed point
	private final static int[] SIN_TABLE = new int[] {
			0,
			71,
			142,
			214,
			285,
			357,
			428,
			499,
			570,
			641,
			711,
			781,
			851,
			921,
			990,
			1060,
			1128,
			1197,
			1265,
			1333,
			1400,
			1468,
			1534,
			1600,
			1665,
			1730,
			1795,
			1859,
			1922,
			1985,
			2048,
			2109,
			2170,
			2230,
			2290,
			2349,
			2407,
			2464,
			2521,
			2577,
			2632,
			2686,
			2740,
			2793,
			2845,
			2896,
			2946,
			2995,
			3043,
			3091,
			3137,
			3183,
			3227,
			3271,
			3313,
			3355,
			3395,
			3434,
			3473,
			3510,
			3547,
			3582,
			3616,
			3649,
			3681,
			3712,
			3741,
			3770,
			3797,
			3823,
			3849,
			3872,
			3895,
			3917,
			3937,
			3956,
			3974,
			3991,
			4006,
			4020,
			4033,
			4045,
			4056,
			4065,
			4073,
			4080,
			4086,
			4090,
			4093,
			4095,
			4096
	};


	public static int fromInt(int value)
	{
		return value << SHIFT;
	}

	public static int shift(int value, int count)
	{
		return (count > 0) ? (value >> count) : (value << -count);
	}

	public static int unsignedShiftRight(int value, int count)
	{
		return (value >>> count);
	}


	public static int divide(int a, int b)
	{
			int sign;
			sign = 0;

			/* fast check for divide by one */
			if (b == (1 << SHIFT))
					return a;

			/* fast check for non-fractional divide can do using normal divide */
			if ((b & FRACTION_MASK) == 0)
					return a / (b >> SHIFT);

			/* remember sign and make abs values */
			if (a < 0) {
					a = -a;
					sign = 1;
			}

			if (b < 0) {
					b = -b;
					// Toggles the sign so that two negative operands give a positive result.
					sign = (sign != 0) ? 0 : 1;
			}

			int shift;

			/* calculate range to try and scale to keep result in min bits but still have best fraction */
			shift = 0;
			// Larger dividends shift fewer bits left so a << (SHIFT - shift) stays within int
			// range; the divisor is shifted right by the same count to keep the result at 12-bit
			// scale.
			if (a>413695)
				{ shift = 3; }
			if (a>4100095)
				{ shift = 4; }
			if (a>8257535)
				{ shift = 6; }
			if (a>32833535)
				{ shift = 8; }
			if (a>132120575)
				{ shift = 10; }

			if (shift>0) {
				int round;
				round = (2 << (shift-1));
				a += round;
				b += round;
			}

			// (a << (12 - s)) / (b >> s) equals a * 4096 / b; with a = 8192 and b = 16384 (2.0 /
			// 4.0), s is 0 and the result is 2048 (0.5).
			a = (a << (SHIFT - shift)) / (b >> shift);

			return (sign!=0) ? -a : a;
	}


	public static int multiply(int a, int b)
	{
			int sign, tmp;
			sign = 0;

			/* fast check for non-fractional multiply can do using normal multiply */
			if ( ( a & FRACTION_MASK ) == 0 )
					return ( a>>SHIFT) * b;
			if ( ( b & FRACTION_MASK ) == 0 )
					return a * (b>>SHIFT );

			/* remember sign and make abs values */
			if ( ( a < 0 && b > 0 ) || ( a > 0 && b < 0 ) )
					sign = 1;

			if (a < 0) {
					a = -a;
			}

			if (b < 0) {
					b = -b;
			}

			int shift;

			/* calculate range to try and scale to keep range in min bits but still have best precision */
			shift = 0;
			if (a>413695 || b>413695)
				{ shift = 2; }
			if (a>4100095 || b>4100095)
				{ shift = 4; }
			if (a>41025535 || b>41025535)
				{ shift = 6; }

			// add rounding before the operands are scaled down
			if (shift > 0) {
				int round;
				round = (2 << (shift-1));
				a += round;
				b += round;
			}

			// integer parts
			tmp = ((a >> SHIFT) * (b >> SHIFT)) << SHIFT;

			// fraction parts
			tmp += ((a & FRACTION_MASK) * (b & FRACTION_MASK)) >> (SHIFT);

			// cross terms
			tmp += (((a & HIGH_FRACTION_MASK) >> shift) * ((b & FRACTION_MASK) >> shift)) >> (SHIFT - (shift<<1));
			tmp += (((a & FRACTION_MASK) >> shift) * ((b & HIGH_FRACTION_MASK) >> shift)) >> (SHIFT - (shift<<1));

			/* a negative result means the multiply overflowed */
			if (tmp < 0) {
					throw new ArithmeticException("Overflow");
			}

			return (sign!=0) ? -tmp : tmp;
	}

	public static int add(int a, int b) {
		return a+b;
	}

	public static int subtract(int a, int b) {
		return a-b;
	}

	public static int round(int value) {
		// round(6144) is (6144 + 2048) >> 12 = 2, so 1.5 rounds up.
		return (value + ROUND_BIT) >> SHIFT;
	}

	public static int toInt(int value) {
		// Truncates toward negative infinity, so toInt(-2048) is -1.
		return value >> SHIFT;
	}

	public static int negate(int value) {
		return -value;
	}

	public static String toDecimalString(int value) {
	  boolean isNegative = false;
	  int oval = value;
	  
		if( oval < 0 ) {
		  isNegative = true;
		  oval = -oval;
		}
		
		int intValue = oval>>SHIFT;
		// Scales the fraction to four decimal digits: 2048 gives 10000 * 2048 >> 12 = 5000,
		// printed as ".5000".
		int fracValue = 10000*(oval & FRACTION_MASK);
		String fracStr = Integer.toString(fracValue>>SHIFT);

		// Leading zeros keep the digit places, e.g. a fraction of 1 gives 2 and prints ".0002".
		while (fracStr.length()<4)
			fracStr = ("0") + fracStr;

  	StringBuffer sb = new StringBuffer();
  	sb.append(isNegative ? "-":"");
  	sb.append(Integer.toString(intValue));
  	sb.append(".");
  	sb.append(fracStr);
  	
  	return sb.toString();
	}


	public static boolean isLessOrEqual(int a, int b) {
		return (a<=b) ? true : false;
	}

	public static int abs(int v) {
		return (v<0) ? -v : v;
	}

}
