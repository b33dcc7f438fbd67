/*
 * Returns the arithmetic mean of a double array given at construction; an empty array yields NaN.
 */
package speech.sdk;

public class DoubleAverager {

  private double[] values;

  private int count;


  public DoubleAverager(double[] values) {
    this.values = values;
    this.count = values.length;
  }


  public double average() {
    double sum = 0;
    for(double j : values) {
      sum += j;
    }
    return sum / (double) count;
  }
}
