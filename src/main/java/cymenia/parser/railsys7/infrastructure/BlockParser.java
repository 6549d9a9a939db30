/*
 * Turns each RSL block into a stored Route: the signal at each end of the block's node list is
 * resolved to a link position, PathSearchUtility searches a LinkPath between the two positions,
 * and the route goes to the signalling service. Node lists begin with the start signal id and end
 * with the end signal id; the neighbouring ids set the direction and pick branch links at
 * junctions. Signals come from the RSL object map, which InfrastructureObjectParser fills first.
 * Blocks with an unresolved end or path get no route.
 */
package cymenia.parser.railsys7.infrastructure;

import java.util.List;
import java.util.Map;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.signalling.dto.IDistantSignal;
import cymenia.infrastructure.signalling.dto.ISignal;
import cymenia.infrastructure.signalling.dto.MainSignal;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.parser.railsys7.infrastructure.info.BlockInfo;
import cymenia.parser.railsys7.infrastructure.info.SignalInfo;
import cymenia.units.Length;

public class BlockParser {

	private RSLData rslData;
	private IInfrastructureServiceUtility serviceUtility;

	public BlockParser(IInfrastructureServiceUtility serviceUtility, RSLData rslData) {
		this.rslData = rslData;
		this.serviceUtility = serviceUtility;
	}

	public void parse(Map<String, InfrastructureElement> junctionMap) {

		PathSearchUtility pathSearchUtility = new PathSearchUtility(this.rslData, junctionMap);
		for (BlockInfo blockInfo : this.rslData.getBlockList()) {

			RelativePosition startPos = this.getSignalPosition(blockInfo.getNodes(), true);
			RelativePosition endPos = this.getSignalPosition(blockInfo.getNodes(), false);

			// If either end is unresolved, the block is skipped and no route is stored.
			if (startPos == null || endPos == null) {
				startPos = this.getSignalPosition(blockInfo.getNodes(), true);
				endPos = this.getSignalPosition(blockInfo.getNodes(), false);
				continue;
			}

			LinkPath path = pathSearchUtility.parsePath(startPos, endPos, blockInfo.getNodes());

			if (path != null) {
				// Objects stored under the first and last node ids must implement ISignal.
				ISignal startSignal = (ISignal) this.rslData.getObjectMap().get(blockInfo.getNodes().get(0));
				ISignal endSignal = (ISignal) this.rslData.getObjectMap()
						.get(blockInfo.getNodes().get(blockInfo.getNodes().size() - 1));
				IDistantSignal distantSignal = null;
				// Without a pre-signal id, the route gets a null distant signal.
				if (blockInfo.getPreSignal() != null) {
					distantSignal = (IDistantSignal) this.rslData.getObjectMap().get(blockInfo.getPreSignal());
				}
				this.serviceUtility.getSignallingService().storeRoute(
						Route.create(startSignal, endSignal, path, distantSignal, blockInfo.getATPSystem()));
			}
		}

	}

	/**
	 * Uses only the signal's first position. A signal on a Track is oriented by
	 * getSignalPositionForTrack. On any other element, the node ids of its link's ports choose a
	 * link nearby, and null is returned if either port has no node id.
	 */
	private RelativePosition getSignalPosition(List<String> nodeIds, boolean isStart) {

		InfrastructureObject signal = isStart ? this.rslData.getObjectMap().get(nodeIds.get(0))
				: this.rslData.getObjectMap().get(nodeIds.get(nodeIds.size() - 1));

		if (signal.getElement() instanceof Track) {
			RelativePosition position = signal.getPositions().get(0);
			return this.getSignalPositionForTrack(signal, position, nodeIds, isStart);
		} else {
			RelativePosition position = signal.getPositions().get(0);
			String startPortNodeId = this.rslData.getPortMap().get(position.getLink().getStartPort());
			String endPortNodeId = this.rslData.getPortMap().get(position.getLink().getEndPort());

			if (startPortNodeId != null && endPortNodeId != null) {

				// Start signal is in front of turnout
				if (isStart) {
					// Signal drives towards junction
					if (endPortNodeId.equals(nodeIds.get(0))) {
						// The link's end port maps to the start signal node, so the search
						// continues at the neighbouring port; a Track is entered at 0 m on its
						// first link from that port.
						Port neighbourPort = position.getLink().getEndPort().getNeighbour();

						// Another track begins after the switch
						if (neighbourPort.getInfrastructureElement() instanceof Track) {
							Link link = neighbourPort.getInfrastructureElement().getLinksStartFrom(neighbourPort)
									.get(0);
							return this.getSignalPositionForTrack(signal, RelativePosition.create(link, Length.fromMeter(0)),
									nodeIds, true);
						} else {
							return this.getSignalPositionForJunction(neighbourPort, nodeIds, true);
						}
					} else {
						return this.getSignalPositionForJunction(position.getLink().getStartPort(), nodeIds, true);
					}
				} else {
					// Mirrors the start case: it compares the start port with the last node id and
					// uses the links that end at the neighbour port.
					if (startPortNodeId.equals(nodeIds.get(nodeIds.size() - 1))) {
						Port neighbourPort = position.getLink().getStartPort().getNeighbour();

						if (neighbourPort.getInfrastructureElement() instanceof Track) {

							Link link = neighbourPort.getInfrastructureElement().getLinksEndTo(neighbourPort).get(0);
							return this.getSignalPositionForTrack(signal, RelativePosition.create(link, Length.fromMeter(0)),
									nodeIds, false);
						} else {
							return this.getSignalPositionForJunction(neighbourPort, nodeIds, false);
						}
					} else {
						return this.getSignalPositionForJunction(position.getLink().getEndPort(), nodeIds, false);
					}
				}
			} else {
				startPortNodeId = this.rslData.getPortMap().get(position.getLink().getStartPort());
				endPortNodeId = this.rslData.getPortMap().get(position.getLink().getEndPort());
			}
		}

		return null;
	}

	/**
	 * Orients a track position by the signal's ref node. For example, at the start, nodes [S1, N5,
	 * …] with S1 referring to N5 give the reversed position and, for a MainSignal, a setPrellbock
	 * call. At the end, the position is reversed unless the ref node is nodes[size-2]. Needs two
	 * or more node ids, and that end's id must be in the signal map.
	 */
	private RelativePosition getSignalPositionForTrack(InfrastructureObject signal, RelativePosition position, List<String> nodeIds, boolean isStart) {
		if (isStart) {
			if (this.rslData.getSignalMap().get(nodeIds.get(0)).getRefNodeId().equals(nodeIds.get(1))) {
				if (signal instanceof MainSignal) {
					((MainSignal) signal).setPrellbock();
				}
				return position.getReverse();
			}
			else {
				return position;
			}
		}
		else {
			if (this.rslData.getSignalMap().get(nodeIds.get(nodeIds.size() - 1)).getRefNodeId()
					.equals(nodeIds.get(nodeIds.size() - 2))) {
				return position;
			}
			else  {
				if (signal instanceof MainSignal) {
					((MainSignal) signal).setPrellbock();
				}
				return position.getReverse();
			}
		}
	}

	/**
	 * Chooses a branch by looking two nodes into the block. At the start it takes the link leaving
	 * the port whose end port maps to nodes[2], positioned at 0 m. At the end it takes the link
	 * reaching the port whose start port maps to nodes[size-3], positioned at its total length.
	 * Returns null if no link matches, and needs three or more node ids.
	 */
	private RelativePosition getSignalPositionForJunction(Port port, List<String> nodeIds, boolean isStart) {
		if (isStart) {
			for (Link link : port.getInfrastructureElement().getLinksStartFrom(port)) {
				String endPortNodeId = this.rslData.getPortMap().get(link.getEndPort());
				RelativePosition position = RelativePosition.create(link, Length.fromMeter(0));
				
				if (nodeIds.get(2).equals(endPortNodeId)) {
					return position;
				}
			}

			return null;
		}
		else {
			for (Link link : port.getInfrastructureElement().getLinksEndTo(port)) {
				String startPortNodeId = this.rslData.getPortMap().get(link.getStartPort());
				RelativePosition position = RelativePosition.create(link, link.getTotalLength());
				if (nodeIds.get(nodeIds.size() - 3).equals(startPortNodeId)) {
					return position;
				}
			}
			return null;
		}
	}
}
