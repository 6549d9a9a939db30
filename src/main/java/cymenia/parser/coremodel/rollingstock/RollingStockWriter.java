/*
 * Empty class with no members or behaviour.
 */
package cymenia.parser.coremodel.rollingstock;

public class RollingStockWriter {
}
