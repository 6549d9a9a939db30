/*
 * Hands out sequential ids starting at 0, returning the current value before incrementing. It owns
 * the single RollingStockService, which it builds with itself as the id source.
 */
package cymenia.rollingstock.service;

public class ServiceUtility implements IRollingStockServiceUtility {
	
	private Integer id = 0;
	private IRollingStockService rollingStockService = new RollingStockService(this);
	
	public synchronized Integer generateId() {
		Integer id = this.id;
		this.id++;
		return id;
	}
	
	@Override
	public IRollingStockService getRollingStockService() {
		return rollingStockService;
	}

}
