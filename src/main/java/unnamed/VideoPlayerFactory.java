/*
 * Picks and loads a 3GPP video clip for a language from sources indexed by size tier and language.
 * load takes the largest of three tiers whose width and height thresholds fit the given size,
 * moves to another tier when that one lacks the language, and obtains the resource through
 * MediaResourceStore. createPlayer wraps the resulting stream in a Player, and copyMedia copies
 * each tier's clip from store type 3 to store type 1. Checked exceptions pass through unchanged
 * via a generic rethrow, so no throws clauses are needed.
 */
package unnamed;

import com.obvidor.mastermold.ModuleManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class VideoPlayerFactory extends ResourceRequest {
  /**
   * Row 0 holds the tier widths and row 1 the tier heights; tier 2 needs at least 352 by 288.
   */
  private static final int[][] sizeThresholds =
      new int[][]{
        new int[]{128, 176, 352},
        new int[]{96, 144, 288}
      };
  /**
   * Indexed as [tier][language position], where the position follows the languageIds order; an
   * empty row means the tier has no clips.
   */
  private String[][] sources;

  public VideoPlayerFactory(String[][] sources) {
    super(4, 3, null, ModuleManager.getLanguageIds());
    this.sources = sources;
  }

  /**
   * Picks a source string for language at the largest tier that fits sizes, falling back to
   * nearby tiers; returns null when no tier has one.
   */
  public final ResourceStore load(int storeType, int language, int[] sizes) {
    // Tier 0 is taken without checking. Example: sizes {240, 320} fail tier 2 on width but fit
    // tier 1 (176 by 144), so sizeIndex is 1.
    int sizeIndex = 2;
    while (sizeIndex > 0
        && (sizeThresholds[0][sizeIndex] > sizes[0]
            || sizeThresholds[1][sizeIndex] > sizes[1])) {
      --sizeIndex;
    }

    int languageIndex;
    // An unknown language leaves the index equal to languageIds.length.
    for (languageIndex = 0; languageIndex < this.languageIds.length && language != this.languageIds[languageIndex]; ++languageIndex) {
      ;
    }

    // An empty tier, or one with no entry for this language, is replaced by searching smaller
    // tiers first and only then larger ones.
    if (sources[sizeIndex].length == 0) {
      int lower;
      for (lower = sizeIndex; lower >= 0; --lower) {
        if (sources[lower].length != 0 && sources[lower][languageIndex] != null) {
          break;
        }
      }

      // A negative lower means no tier at or below the chosen one has the language, so tiers above
      // it are tried. Example: chosen tier 1, present only in tier 2, selects tier 2; null results
      // when no tier has it.
      if (lower < 0) {
        int upper;
        for (upper = sizeIndex; upper < 3; ++upper) {
          if (sources[upper].length != 0 && sources[upper][languageIndex] != null) {
            break;
          }
        }

        if (upper >= 3) {
          return null;
        } else {
          sizeIndex = upper;
        }
      } else {
        sizeIndex = lower;
      }
    } else if (sources[sizeIndex][languageIndex] == null) {
      int lower;
      for (lower = sizeIndex; lower >= 0; --lower) {
        if (sources[lower].length != 0 && sources[lower][languageIndex] != null) {
          break;
        }
      }

      if (lower < 0) {
        int upper;
        for (upper = sizeIndex; upper < 3; ++upper) {
          if (sources[upper].length != 0 && sources[upper][languageIndex] != null) {
            break;
          }
        }

        if (upper >= 3) {
          return null;
        } else {
          sizeIndex = upper;
        }
      } else {
        sizeIndex = lower;
      }
    }

    // The chosen source string is also recorded in the inherited resourceId.
    this.resourceId = sources[sizeIndex][languageIndex];
    return MediaResourceStore.obtainResource(this, sources[sizeIndex][languageIndex], storeType, language, null);
  }

  public final Player createPlayer(int storeType, int language, int[] sizes) {
    try {
      ResourceStore resource;
      try {
        if ((resource = this.load(storeType, language, sizes)) == null) {
          return null;
        }

        // Returns null when load found no tier that has the language.
        return Manager.createPlayer(resource.getInputStream(), "video/3gpp");
      } catch (OutOfMemoryError exception) {
        throw exception;
      } catch (IOException exception) {
        throw exception;
      } catch (MediaException exception) {
        throw exception;
      } catch (IllegalArgumentException exception) {
        throw exception;
      }
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  /**
   * For every tier with sources, reads language's clip through store type 3 and writes it through
   * store type 1 in 2048-byte chunks.
   */
  public final void copyMedia(int language) {
    try {
      ResourceStore source = null;
      DataWriter target = null;
      int sizeIndex = 0;
      while (true) {
        if (sizeIndex < 3) {
          if (this.sources[sizeIndex] != null && this.sources[sizeIndex].length > 0) {
            try {
              // As in ImageResource.saveImage, a clip found in the JAR is not copied.
              if (getClass().getResourceAsStream(MediaResourceStore.buildPath(3, this.sources[sizeIndex][0], -1, null)) != null) {
                return;
              }
              // The tier's own size makes load pick this tier.
              int[] tierSize = {sizeThresholds[0][sizeIndex], sizeThresholds[1][sizeIndex]};
              source = this.load(3, language, tierSize);
              // The store type 1 result is cast to DataWriter, so that store must return a
              // writable resource.
              target = (DataWriter) this.load(1, language, tierSize);
              InputStream in = source.getInputStream();
              OutputStream out = target.getOutputStream();
              byte[] buffer = new byte[2048];

              int read;
              // Copying continues until read returns 0 or -1.
              while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
              }
            } catch (IOException exception) {
              throw exception;
            } finally {
              if (source != null) {
                source.close();
              }

              if (target != null) {
                target.close();
              }
            }
          }
          ++sizeIndex;
          continue;
        }

        return;
      }
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  public final String[][] getSources() {
    return this.sources;
  }

  /**
   * The cast to T is not checked at run time, so the original Throwable, checked or not, is thrown
   * as it is. The RuntimeException return type lets callers write throw rethrow(...) to end a
   * branch.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
