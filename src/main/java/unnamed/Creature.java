/*
 * Concrete subclass of Actor2 that declares no fields or methods of its own.
 */
package unnamed;

public class Creature extends Actor2 {
}
