/*
 * Concrete subclass of Creature that declares no fields or methods of its own.
 */
package unnamed;

public class Minion extends Creature {
}
