/**
 * Holds a 2x3 affine transform in fixed point, with 4096 as one as identity() sets it, laid out as
 * rows (scaleX, skewX, translateX) and (skewY, scaleY, translateY) with an implied (0, 0, 1) row.
 * All arithmetic goes through FixedMath. multiply, transformPoint and getTranslation work in
 * static scratch storage that every instance shares, so the IntPair returned by the latter two is
 * overwritten by the next call and must be copied if kept. Group composes parent and local
 * transforms with multiply and steps its children with setTranslation.
 */
public final class Matrix
{
    public int scaleX;
    public int skewX;
    public int translateX;
    public int skewY;
    public int scaleY;
    public int translateY;
    /**
     * Returned by getTranslation and transformPoint; every call overwrites the same object.
     */
    private static IntPair tempPoint;
    /**
     * Holds multiply's six results until all are computed, so the output may be one of the inputs.
     */
    private static int[] tempValues;
    
    /**
     * Used only by identity(), which fills every field.
     */
    private Matrix() {
    }
    
    public Matrix(final int scaleX, final int skewX, final int translateX, final int skewY, final int scaleY, final int translateY) {
        this.scaleX = scaleX;
        this.skewX = skewX;
        this.translateX = translateX;
        this.skewY = skewY;
        this.scaleY = scaleY;
        this.translateY = translateY;
    }
    
    public Matrix(final Matrix matrix) {
        this.scaleX = matrix.scaleX;
        this.skewX = matrix.skewX;
        this.translateX = matrix.translateX;
        this.skewY = matrix.skewY;
        this.scaleY = matrix.scaleY;
        this.translateY = matrix.translateY;
    }
    
    public final IntPair getTranslation() {
        Matrix.tempPoint.first = this.translateX;
        Matrix.tempPoint.second = this.translateY;
        return Matrix.tempPoint;
    }
    
    /**
     * Computes matrix3 = matrix * matrix2, so applying the result equals applying matrix2 first
     * and then matrix. Two pure translations of (10, 0) and (5, 0) give translateX 15: the unit
     * scale passes 5 through and matrix's own 10 is added.
     */
    public static void multiply(final Matrix matrix, final Matrix matrix2, final Matrix matrix3) {
        Matrix.tempValues[0] = FixedMath.multiply(matrix.scaleX, matrix2.scaleX);
        Matrix.tempValues[0] = FixedMath.add(Matrix.tempValues[0], FixedMath.multiply(matrix.skewX, matrix2.skewY));
        Matrix.tempValues[1] = FixedMath.multiply(matrix.scaleX, matrix2.skewX);
        Matrix.tempValues[1] = FixedMath.add(Matrix.tempValues[1], FixedMath.multiply(matrix.skewX, matrix2.scaleY));
        Matrix.tempValues[2] = FixedMath.multiply(matrix.scaleX, matrix2.translateX);
        Matrix.tempValues[2] = FixedMath.add(Matrix.tempValues[2], FixedMath.multiply(matrix.skewX, matrix2.translateY));
        // The left matrix's translation is added unscaled, as the implied third row requires.
        Matrix.tempValues[2] = FixedMath.add(Matrix.tempValues[2], matrix.translateX);
        Matrix.tempValues[3] = FixedMath.multiply(matrix.skewY, matrix2.scaleX);
        Matrix.tempValues[3] = FixedMath.add(Matrix.tempValues[3], FixedMath.multiply(matrix.scaleY, matrix2.skewY));
        Matrix.tempValues[4] = FixedMath.multiply(matrix.skewY, matrix2.skewX);
        Matrix.tempValues[4] = FixedMath.add(Matrix.tempValues[4], FixedMath.multiply(matrix.scaleY, matrix2.scaleY));
        Matrix.tempValues[5] = FixedMath.multiply(matrix.skewY, matrix2.translateX);
        Matrix.tempValues[5] = FixedMath.add(Matrix.tempValues[5], FixedMath.multiply(matrix.scaleY, matrix2.translateY));
        Matrix.tempValues[5] = FixedMath.add(Matrix.tempValues[5], matrix.translateY);
        matrix3.scaleX = Matrix.tempValues[0];
        matrix3.skewX = Matrix.tempValues[1];
        matrix3.translateX = Matrix.tempValues[2];
        matrix3.skewY = Matrix.tempValues[3];
        matrix3.scaleY = Matrix.tempValues[4];
        matrix3.translateY = Matrix.tempValues[5];
    }
    
    public static Matrix identity() {
        Matrix matrix = new Matrix();
        matrix.scaleX = 4096;
        matrix.skewX = 0;
        matrix.translateX = 0;
        matrix.skewY = 0;
        matrix.scaleY = 4096;
        matrix.translateY = 0;
        return matrix;
    }
    
    /**
     * Only the translation changes; scale and skew stay, so on a non-identity matrix this does not
     * give a pure translation.
     */
    public final void setTranslation(final IntPair intPair) {
        this.translateX = intPair.first;
        this.translateY = intPair.second;
    }
    
    /**
     * Skew terms are left as they are.
     */
    public final void setScale(final IntPair intPair) {
        this.scaleX = intPair.first;
        this.scaleY = intPair.second;
    }
    
    /**
     * Computes x' = scaleX*x + skewX*y + translateX and y' = skewY*x + scaleY*y + translateY,
     * returning the shared tempPoint.
     */
    public final IntPair transformPoint(final IntPair intPair) {
        Matrix.tempPoint.first = FixedMath.multiply(this.scaleX, intPair.first);
        Matrix.tempPoint.first = FixedMath.add(Matrix.tempPoint.first, FixedMath.multiply(this.skewX, intPair.second));
        Matrix.tempPoint.first = FixedMath.add(Matrix.tempPoint.first, this.translateX);
        Matrix.tempPoint.second = FixedMath.multiply(this.skewY, intPair.first);
        Matrix.tempPoint.second = FixedMath.add(Matrix.tempPoint.second, FixedMath.multiply(this.scaleY, intPair.second));
        Matrix.tempPoint.second = FixedMath.add(Matrix.tempPoint.second, this.translateY);
        return Matrix.tempPoint;
    }
    
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        // Shifting left and then unsigned right clears the sign bit, so the hexadecimal hash never
        // shows a minus sign.
        sb.append(this.getClass().getName() + "." + Integer.toString(this.hashCode() << 1 >>> 1, 16));
        sb.append("[\n");
        sb.append("    ");
        sb.append("XX=" + FixedMath.toDecimalString(this.scaleX));
        sb.append(", XY=" + FixedMath.toDecimalString(this.skewX));
        sb.append(", XZ=" + FixedMath.toDecimalString(this.translateX));
        sb.append("\n");
        sb.append("YX=" + FixedMath.toDecimalString(this.skewY));
        sb.append(", YY=" + FixedMath.toDecimalString(this.scaleY));
        sb.append(", YZ=" + FixedMath.toDecimalString(this.translateY));
        sb.append("\n");
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * Blends field by field as matrix*n + matrix2*(1 - n) with n in FixedMath units: n equal to
     * FixedMath.fromInt(1) gives matrix, and n of zero gives matrix2. Equal fields are copied
     * directly, which keeps them exact with no rounding.
     */
    public static void interpolate(final int n, final Matrix matrix, final Matrix matrix2, final Matrix matrix3) {
        final int subtract = FixedMath.subtract(FixedMath.fromInt(1), n);
        if (matrix.scaleX != matrix2.scaleX) {
            matrix3.scaleX = FixedMath.add(FixedMath.multiply(matrix.scaleX, n), FixedMath.multiply(subtract, matrix2.scaleX));
        }
        else {
            matrix3.scaleX = matrix.scaleX;
        }
        if (matrix.skewX != matrix2.skewX) {
            matrix3.skewX = FixedMath.add(FixedMath.multiply(matrix.skewX, n), FixedMath.multiply(subtract, matrix2.skewX));
        }
        else {
            matrix3.skewX = matrix.skewX;
        }
        if (matrix.translateX != matrix2.translateX) {
            matrix3.translateX = FixedMath.add(FixedMath.multiply(matrix.translateX, n), FixedMath.multiply(subtract, matrix2.translateX));
        }
        else {
            matrix3.translateX = matrix.translateX;
        }
        if (matrix.skewY != matrix2.skewY) {
            matrix3.skewY = FixedMath.add(FixedMath.multiply(matrix.skewY, n), FixedMath.multiply(subtract, matrix2.skewY));
        }
        else {
            matrix3.skewY = matrix.skewY;
        }
        if (matrix.scaleY != matrix2.scaleY) {
            matrix3.scaleY = FixedMath.add(FixedMath.multiply(matrix.scaleY, n), FixedMath.multiply(subtract, matrix2.scaleY));
        }
        else {
            matrix3.scaleY = matrix.scaleY;
        }
        if (matrix.translateY != matrix2.translateY) {
            matrix3.translateY = FixedMath.add(FixedMath.multiply(matrix.translateY, n), FixedMath.multiply(subtract, matrix2.translateY));
            // The return only skips the equal-field copy below.
            return;
        }
        matrix3.translateY = matrix.translateY;
    }
    
    /**
     * The first argument is the destination, the reverse of multiply, where the output comes last.
     */
    public static void copy(final Matrix matrix, final Matrix matrix2) {
        matrix.scaleX = matrix2.scaleX;
        matrix.skewX = matrix2.skewX;
        matrix.translateX = matrix2.translateX;
        matrix.skewY = matrix2.skewY;
        matrix.scaleY = matrix2.scaleY;
        matrix.translateY = matrix2.translateY;
    }
    
    static {
        // Allocated once for the whole class and shared by every Matrix instance.
        Matrix.tempPoint = new IntPair(0, 0);
        Matrix.tempValues = new int[6];
    }
}
