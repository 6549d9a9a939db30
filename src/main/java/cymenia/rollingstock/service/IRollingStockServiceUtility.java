/*
 * Gives access to the shared rolling-stock service instance.
 */
package cymenia.rollingstock.service;

public interface IRollingStockServiceUtility {

	IRollingStockService getRollingStockService();

}
