/*
 * An abstract Enemy2 whose constructor only builds a local nested table of short sequences, each
 * ending in -1.
 */
package unnamed;

public abstract class SpawnTable extends Enemy2 { 

	public SpawnTable() {
		// built but never stored
		short[][][] templates = { 
			{ 
				{ 0, 3, -1 }, { 1, 3, -1 }, { 0, -1 }, { 1, -1 }, { 1, 1, 3, -1 }
			},
			{
				{ 0, 3, -1 }, { 1, 3, -1 }, { 2, 3, -1 }, { 1, 2, 3, -1 }, { 4, 3, 4, -1 }
			}
		};
	}

}
