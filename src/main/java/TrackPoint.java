/**
 * One point of the track: its centre, side axis and width as read, and the directions, edges,
 * walls and midpoints to the next point that Track.buildTrack works out, each an int[3] in 16.16.
 */
public class TrackPoint {

  public int curve;
  public boolean flag;

  public int[] center = new int[3];
  public int[] leftLane = new int[3];
  public int[] rightLane = new int[3];
  public int[] side = new int[3];

  public int halfWidth;
  public int indexCount;

  public int[] flatSide = new int[3];
  public int[] toNext = new int[3];
  public int[] forward = new int[3];
  public int[] normal = new int[3];
  public int[] leftEdge = new int[3];
  public int[] rightEdge = new int[3];
  public int[] leftEdgeMid = new int[3];
  public int[] rightEdgeMid = new int[3];
  public int[] normalMid = new int[3];
  public int[] rightWallNormalMid = new int[3];
  public int[] leftWallNormalMid = new int[3];
  public int[] sideMid = new int[3];
  public int[] rightWall = new int[3];
  public int[] leftWall = new int[3];
  public int[] rightWallNormal = new int[3];
  public int[] leftWallNormal = new int[3];
  public int[] rightWallMid = new int[3];
  public int[] leftWallMid = new int[3];

  /**
   * Only the arrays are dropped; curve, flag and the counts are kept. Any later access to a vector
   * needs it reallocated first, or it throws.
   */
  public void clearBuffers() {
    center = null;
    leftLane = null;
    rightLane = null;
    side = null;
    flatSide = null;
    toNext = null;
    forward = null;
    normal = null;
    leftEdge = null;
    rightEdge = null;
    leftEdgeMid = null;
    rightEdgeMid = null;
    normalMid = null;
    rightWallNormalMid = null;
    leftWallNormalMid = null;
    sideMid = null;
    rightWall = null;
    leftWall = null;
    rightWallNormal = null;
    leftWallNormal = null;
    rightWallMid = null;
    leftWallMid = null;
  }

}
