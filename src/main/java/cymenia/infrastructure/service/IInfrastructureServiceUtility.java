package cymenia.infrastructure.service;

/**
 * Gives callers one object through which they reach the network, element, operational point,
 * signalling and line services.
 */
public interface IInfrastructureServiceUtility {
	public INetworkService getNetworkService();

	public IInfrastructureElementService getInfrastructureElementService();

	public IOperationalPointService getOperationalPointService();

	public ISignallingService getSignallingService();

	public ILineService getLineService();
}
