/*
 * Empty abstract base type; it declares no members or behavior.
 */
package fun.norletro.andanylo;

public abstract class AbstractPlaceholderA {
}
