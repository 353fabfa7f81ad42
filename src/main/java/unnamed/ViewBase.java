/*
 * An abstract subclass of Level that adds no members of its own.
 */
package unnamed;

public abstract class ViewBase extends Level {

}
