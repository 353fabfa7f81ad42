/*
 * An abstract subclass of Flagged that adds no members of its own.
 */
package unnamed;

public abstract class UnitBase extends Flagged {

}
