package eltabex.domain;

/**
 * The model's meshes (a group of {@link Grid}s and sub-groups, e.g. a MULT set).
 */
public class GridList extends Composite<Grid> {
   private static final long serialVersionUID = 1L;

   public GridList(String name) {
      super(name);
   }
}
