/*
 * Single-method function that CollectionUtils applies to each item.
 */
package functions;

/** Maps one item to the text that stands for it. */
public interface Mapper {
    Object formatHex(Object item);
}
