package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import thunderheadeng.geometry.AABox;

/**
 * Merges meshes that touch or overlap into the boundaries of the regions
 * they cover together.
 */
public final class GridMergeUtil {

   private GridMergeUtil() {
   }

   /** The bounds of each group of touching meshes. */
   public static class MergeResult {
      private final List<AABox> d_boundaries;

      MergeResult(List<AABox> boundaries) {
         d_boundaries = Collections.unmodifiableList(boundaries);
      }

      public List<AABox> getBoxes() {
         return d_boundaries;
      }
   }

   /** @param excluded meshes left out of the merge */
   public static MergeResult mergeGrids(Collection<Grid> grids, Collection<?> excluded) {
      List<AABox> groups = new ArrayList<>();
      for (Grid g : grids) {
         if (excluded.contains(g))
            continue;
         AABox box = g.getBounds();
         // absorb every group the new box touches, repeatedly (a box may join groups)
         for (int i = groups.size() - 1; i >= 0; i--)
            if (groups.get(i).intersects(box)) {
               box = box.union(groups.remove(i));
               i = groups.size();
            }
         groups.add(box);
      }
      return new MergeResult(groups);
   }
}
