/*
 * Holds one sample as an input vector x and an output vector y, with declared dimensions; setData
 * stores the arrays by reference.
 */
package ml.supervise;

public class TrainingData {
	public TrainingData(int xDimension, int yDimension) {
		this.xDimension = xDimension;
		this.yDimension = yDimension;
	}

	public void setData(double []x, double[] y) {
		// A length mismatch returns silently and leaves x and y as they were, which is null if
		// never set. The length of y is not checked.
		if (xDimension != x.length)
			return;
		this.x = x;
		this.y = y;
	}
	
	public void setData(double x, double[] y) {
		if (xDimension != 1)
			return;
		this.x = new double[1];
		this.x[0] = x;
		this.y = y;
	}
	
	public final double[] getX() {
		return this.x;
	}

	public final double[] getY() {
		return this.y;
	}
	
	public final int getxDimension() {
		return this.xDimension;
	}
	
	public final int getyDimension() {
		return this.yDimension;
	}
	
	private double[] x;
	private double[] y;
	private int xDimension;
	private int yDimension;
}
