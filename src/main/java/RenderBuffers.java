/**
 * Twenty-two three-element int arrays with counts.
 */
public class RenderBuffers {

  public int curve;
  public boolean flag;

  public int[] center = new int[3];
  public int[] leftLane = new int[3];
  public int[] rightLane = new int[3];
  public int[] fourthTriple = new int[3];

  public int halfWidth;
  public int indexCount;

  public int[] fifthTriple = new int[3];
  public int[] sixthTriple = new int[3];
  public int[] forward = new int[3];
  public int[] eighthTriple = new int[3];
  public int[] ninthTriple = new int[3];
  public int[] tenthTriple = new int[3];
  public int[] eleventhTriple = new int[3];
  public int[] twelfthTriple = new int[3];
  public int[] thirteenthTriple = new int[3];
  public int[] fourteenthTriple = new int[3];
  public int[] fifteenthTriple = new int[3];
  public int[] sixteenthTriple = new int[3];
  public int[] seventeenthTriple = new int[3];
  public int[] eighteenthTriple = new int[3];
  public int[] nineteenthTriple = new int[3];
  public int[] twentiethTriple = new int[3];
  public int[] twentyFirstTriple = new int[3];
  public int[] twentySecondTriple = new int[3];

  /**
   * Only the arrays are dropped; curve, flag and the counts are kept. Any later access to a triple
   * needs it reallocated first, or it throws.
   */
  public void clearBuffers() {
    center = null;
    leftLane = null;
    rightLane = null;
    fourthTriple = null;
    fifthTriple = null;
    sixthTriple = null;
    forward = null;
    eighthTriple = null;
    ninthTriple = null;
    tenthTriple = null;
    eleventhTriple = null;
    twelfthTriple = null;
    thirteenthTriple = null;
    fourteenthTriple = null;
    fifteenthTriple = null;
    sixteenthTriple = null;
    seventeenthTriple = null;
    eighteenthTriple = null;
    nineteenthTriple = null;
    twentiethTriple = null;
    twentyFirstTriple = null;
    twentySecondTriple = null;
  }

}
