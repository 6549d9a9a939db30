package cymenia.infrastructure.service;

import cymenia.infrastructure.dto.Line;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;

/**
 * Creates all the infrastructure services and hands itself to four of them. In this way they share
 * one id counter through generateId and report removals back through onRemove. Each onRemove call
 * passes the removal on to the services that hold dependent data, so deleting a station also
 * clears its element data and its line memberships.
 */
public class ServiceUtility implements IInfrastructureServiceUtility {

	private Integer id;

	private NetworkService networkService;
	private InfrastructureElementService infrastructureElementService;
	private OperationalPointService operationalPointService;
	private SignallingService signallingService;
	private LineService lineService;

	public ServiceUtility() {
		// Ids start at 0.
		this.id = Integer.valueOf(0);
		this.networkService = new NetworkService(this);
		this.infrastructureElementService = new InfrastructureElementService(this);
		this.operationalPointService = new OperationalPointService(this);
		this.signallingService = new SignallingService(this);
		// LineService is built without a reference to this object; it receives removals only
		// through the onRemove calls below.
		this.lineService = new LineService();
	}

	public Integer generateId() {
		// Returns the current value and then increments it, so the first call gives 0 and the
		// second gives 1.
		Integer id = this.id;
		this.id = this.id + 1;
		return id;
	}

	@Override
	public INetworkService getNetworkService() {
		return networkService;
	}

	@Override
	public IInfrastructureElementService getInfrastructureElementService() {
		return infrastructureElementService;
	}

	@Override
	public IOperationalPointService getOperationalPointService() {
		return operationalPointService;
	}

	@Override
	public ISignallingService getSignallingService() {
		return signallingService;
	}

	@Override
	public ILineService getLineService() {
		return lineService;
	}

	void onRemove(Station station) {
		infrastructureElementService.cascadeDelete(station);
		lineService.cascadeDelete(station);
	}

	void onRemove(Line line) {
		lineService.cascadeDelete(line);
	}

	void onRemove(InfrastructureElement element) {
		// Removing an element passes on to the signalling service, which holds the signals placed
		// on elements.
		signallingService.cascadeDelete(element);
	}
}
