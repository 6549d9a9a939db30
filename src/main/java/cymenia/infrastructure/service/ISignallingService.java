package cymenia.infrastructure.service;

import java.util.Collection;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.signalling.dto.AbstractSignal;
import cymenia.infrastructure.signalling.dto.IDistantSignal;
import cymenia.infrastructure.signalling.dto.IMainSignal;
import cymenia.infrastructure.signalling.dto.ISignal;
import cymenia.infrastructure.signalling.dto.MainSignal;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.infrastructure.signalling.dto.RouteReleasingPoint;
import cymenia.infrastructure.signalling.dto.SignalReleasingPoint;

/**
 * Stores, finds and removes the signalling data tied to infrastructure elements: signals of every
 * kind, signal and route releasing points, and routes. Signals can be fetched per element, either
 * as all AbstractSignal objects or filtered to ISignal, MainSignal, IDistantSignal or
 * RouteReleasingPoint.
 */
public interface ISignallingService {
	public Collection<AbstractSignal> findAbstractSignalsByElement(InfrastructureElement element);

	public Collection<ISignal> findSignalsByElement(InfrastructureElement element);

	public Collection<MainSignal> findMainSignalsByElement(InfrastructureElement element);

	public Collection<IDistantSignal> findDistantSignalsByElement(InfrastructureElement element);

	public Collection<RouteReleasingPoint> findRouteReleasingPointsByElement(InfrastructureElement element);

	public AbstractSignal storeSignal(AbstractSignal signal);

	public void removeSigal(AbstractSignal signal);

	public SignalReleasingPoint storeSignalReleasingPoint(SignalReleasingPoint srp);

	public void removeSignalReleasingPoint(SignalReleasingPoint srp);

	/**
	 * Main and distant signals are linked by id and can be looked up in both directions: the
	 * distant signals that announce a main signal here, and the main signals a distant signal
	 * announces in the next method.
	 */
	public Collection<IDistantSignal> findDistantSignalsByMainSignal(Integer mainSignalId);

	public Collection<IMainSignal> findMainSignalsByDistantSignal(Integer distantSignalId);

	public RouteReleasingPoint storeRouteReleasingPoint(RouteReleasingPoint point);

	public void removeRouteReleasingPoint(RouteReleasingPoint point);

	/**
	 * Routes can be searched by both end signals together, by start signal alone or by end signal
	 * alone.
	 */
	public Collection<Route> findRoutesBySignalPair(ISignal start, ISignal end);

	public Collection<Route> findRoutesByStartSignal(ISignal start);

	public Collection<Route> findRoutesByEndSignal(ISignal end);

	public Collection<Route> findAllRoutes();

	/**
	 * Drops every stored route at once, for example before all routes are built again.
	 */
	public void clearAllRoutes();

	public Route storeRoute(Route route);
}
