package unnamed;

/**
 * Receives per-position updates: either a number, or a failure flag with extra text.
 */
public interface EventListener {
  public void onValue(int position, int value);

  public void onEvent(int position, boolean failed, String extra);
}
