/*
 * Abstract enemy layer over ViewBase that adds groundY, which Enemy2 fills from findGroundY.
 */
package unnamed;

public abstract class EnemyBase extends ViewBase {
   public int groundY;

   public EnemyBase() {
      byte[][] trailTable = new byte[][]{
         {3, 0, 2, 0, 1, -1},
         {0, 1, 0, 2, 3, -1},
         {1, 3, 0, 2, 2, -1},
         {3, 2, 1, 2, 0, -1},
         {2, 0, 2, 1, 3, -1}
      };
   }
}
