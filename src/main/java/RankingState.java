/**
 * Holds static state for a four-entry ranking: values are paired with indices, and sortValues
 * sorts both together by descending value. zeroIndex records where index 0 ends up after the sort.
 * resetState clears the result fields. loadLabels fills four labels: the selected player's name,
 * then three strings from the shared string table.
 */
public class RankingState {

  public static int textIndex;
  public static boolean active;
  public static boolean dirty;
  public static int count;
  public static int[] values = new int[4];
  public static int[] indices = new int[4];
  public static int[] extraValues = new int[4];
  public static int bestIndex;
  public static int zeroIndex;
  public static long timeLimit;
  public static long elapsedTime;
  public static String currentName;
  public static int musicIndex;
  /**
   * Maps position i to 3 - i.
   */
  public static final int[] reverseOrder = {3, 2, 1, 0};
  /**
   * One flag per background file, so the array has the same length as backgroundNames (four).
   */
  public static final int[] backgroundFlags =
      new int[Resources.backgroundNames.length];
  public static boolean enabled;
  public static int phase;
  public static int level;
  public static int[] slotIds = new int[4];
  public static int[] counters = new int[4];
  public static int[] offsets = new int[4];
  public static int[] lengths = new int[4];
  public static int lastIndex;
  public static String[] labels = new String[4];
  public static int pageIndex;
  public static int stageIndex;
  public static int raceIndex;

  /**
   * Clears only result data: count, best and zero index, timers, name, values, indices, extra
   * values and labels. Flags, slot arrays, counters and stage indices keep their values.
   */
  public static void resetState() {
    count = 0;
    bestIndex = 0;
    zeroIndex = 0;
    timeLimit = 0L;
    elapsedTime = 0L;
    currentName = null;
    for (int i = 0; i < values.length; ++i) {
      values[i] = 0;
    }
    for (int i = 0; i < indices.length; ++i) {
      indices[i] = 0;
    }
    for (int i = 0; i < extraValues.length; ++i) {
      extraValues[i] = 0;
    }
    for (int i = 0; i < labels.length; ++i) {
      labels[i] = null;
    }
  }

  public static void loadLabels(int group) {
    // Each group owns three consecutive string ids starting at 117; group 2 reads ids 123, 124 and
    // 125.
    int offset = group * 3;
    labels[0] = Settings.playerNames[textIndex];
    for (int i = 0; i < 3; ++i) {
      labels[i + 1] = Resources.getString(117 + offset + i);
    }
  }

  /**
   * Exchange sort that swaps only on a strict less-than, so equal values keep their order. Each
   * swap moves indices with values. Example: values {5,9,7,1} with indices {0,1,2,3} become
   * {9,7,5,1} with {1,2,0,3}, and zeroIndex ends as 2.
   */
  public static void sortValues() {
    for (int i = 0; i < 4; ++i) {
      for (int j = i + 1; j < 4; ++j) {
        if (values[i] < values[j]) {
          int value = values[i];
          values[i] = values[j];
          values[j] = value;
          value = indices[i];
          indices[i] = indices[j];
          indices[j] = value;
        }
        // Checked on every pair after any swap, so the last assignment is the final position of
        // index 0, as long as only one entry holds 0.
        if (indices[i] == 0) {
          zeroIndex = i;
        }
        if (indices[j] == 0) {
          zeroIndex = j;
        }
      }
    }
  }

}
