/*
 * A host surface that can be given an owning screen and report its size.
 */
package unnamed;

public interface ScreenHost {
  void setOwner(BaseScreen screen);

  int getWidth();

  int getHeight();
}
