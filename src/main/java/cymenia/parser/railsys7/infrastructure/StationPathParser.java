/*
 * Turns the station routes collected by RSLData into stored StationRoute objects. parse walks
 * every route in the route map and derives oriented start and end positions from the border
 * objects at the route's first and last node ids. It then asks PathSearchUtility for the link path
 * between them and stores a route through the network service only when a path is found.
 * getBorderPosition orients each border position using the nearest node with ports found by
 * findNextPortNodeId. The object, port and node maps of RSLData are read, so they need entries for
 * a route's nodes before parse runs.
 */
package cymenia.parser.railsys7.infrastructure;

import java.util.List;
import java.util.Map;

import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.object.dto.StationBorder;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.StationRoute;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.parser.railsys7.infrastructure.info.StationPathInfo;

public class StationPathParser
{
    public StationPathParser(IInfrastructureServiceUtility serviceUtility,
            RSLData rslData)
    {
        this.rslData = rslData;
        this.serviceUtility = serviceUtility;
    }

    /**
     * Each route is handled on its own: any exception, including a missing map entry or a first or
     * last object that is not a StationBorder, is printed, and only that route is skipped. The
     * station is looked up in the given stationMap by the route's unqualified station id.
     */
    public void parse(
            Network network,
            Map<String, Station> stationMap,
            Map<String, InfrastructureElement> junctionMap)
    {
        PathSearchUtility pathSearchUtility = new PathSearchUtility(rslData, junctionMap);

        for (StationPathInfo routeInfo : rslData.getRouteMap().values())
        {
            try
            {
                List<String> nodeIds = routeInfo.getNodes();
                RelativePosition startPos = getBorderPosition(nodeIds, true);
                RelativePosition endPos = getBorderPosition(nodeIds, false);

                StationBorder startBorder = (StationBorder) rslData.getObjectMap().get(nodeIds.get(0));
                StationBorder endBorder = (StationBorder) rslData.getObjectMap()
                        .get(nodeIds.get(nodeIds.size() - 1));

                // A null path leaves the route unstored without any message.
                LinkPath path = pathSearchUtility.parsePath(startPos, endPos, nodeIds);
                if (path != null)
                {
                    serviceUtility.getNetworkService().storeStationRoute(StationRoute.create(
                            stationMap.get(routeInfo.getStationId()),
                            routeInfo.getName(), path, startBorder, endBorder));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first position of each border object is taken. When a node with ports lies inside the
     * route, that reference node decides the direction. The start position is reversed if the
     * link's start port maps to the reference node, and the end position if its end port does. If
     * neither port is the reference node, the start port is compared with the border node id
     * instead: a match reverses the start position and keeps the end position.
     */
    private RelativePosition getBorderPosition(
            List<String> nodeIds,
            boolean isStart)
    {
        String borderPortId = isStart ? nodeIds.get(0) : nodeIds.get(nodeIds.size() - 1);
        InfrastructureObject startBorder = rslData.getObjectMap().get(nodeIds.get(0));
        InfrastructureObject endBorder = rslData.getObjectMap().get(nodeIds.get(nodeIds.size() - 1));
        RelativePosition startPos = startBorder.getPositions().get(0);
        RelativePosition endPos = endBorder.getPositions().get(0);

        RelativePosition borderPos = isStart ? startPos : endPos;
        String refPortNodeId = findNextPortNodeId(nodeIds, isStart);
        if (refPortNodeId != null)
        {
            String startPortNodeId = rslData.getPortMap().get(borderPos.getLink().getStartPort());
            String endPortNodeId = rslData.getPortMap().get(borderPos.getLink().getEndPort());

            if (isStart)
            {
                if (!startPortNodeId.equals(refPortNodeId) && !endPortNodeId.equals(refPortNodeId))
                {
                    if (startPortNodeId.equals(borderPortId))
                    {
                        return borderPos.getReverse();
                    }
                    else
                    {
                        return borderPos;
                    }

                }
                else
                {
                    if (startPortNodeId.equals(refPortNodeId))
                    {
                        return borderPos.getReverse();
                    }
                    else
                    {
                        return borderPos;
                    }
                }
            }
            else
            {
                if (!startPortNodeId.equals(refPortNodeId) && !endPortNodeId.equals(refPortNodeId))
                {
                    if (startPortNodeId.equals(borderPortId))
                    {
                        return borderPos;
                    }
                    else
                    {
                        return borderPos.getReverse();
                    }

                }
                else
                {
                    if (startPortNodeId.equals(refPortNodeId))
                    {
                        return borderPos;
                    }
                    else
                    {
                        return borderPos.getReverse();
                    }
                }
            }
        }
        else
        {
            // With no node with ports inside the route, the two borders are oriented relative to
            // each other. On the same link, a start at 100 m and an end at 300 m are returned as
            // they are, while a start at 300 m and an end at 100 m are both reversed. On opposite
            // directions of one link, the end distance is first read in the start's direction.
            // Unrelated links give null.
            if (startPos.getLink().equals(endPos.getLink()))
            {
                return startPos.getDistance().getMeter() < endPos.getDistance().getMeter()
                        ? borderPos : borderPos.getReverse();
            }
            else if (startPos.getLink().equals(endPos.getLink().getReverse()))
            {
                if (startPos.getDistance().getMeter() < endPos.getReverse().getDistance().getMeter())
                {
                    return isStart ? startPos : endPos.getReverse();
                }
                else
                {
                    return isStart ? startPos.getReverse() : endPos;
                }

            }
            else
            {
                return null;
            }
        }

    }

    /**
     * Scans inward from the start border (index 1 upward) or from the end border (second-to-last
     * index downward) and returns the first node id whose NodeInfo has at least one port, or null
     * if none does. For a route A B C D where only C has ports, both searches return C.
     */
    private String findNextPortNodeId(
            List<String> nodeIds,
            boolean isStart)
    {
        if (isStart)
        {
            for (int i = 1; i < nodeIds.size(); i++)
            {
                if (rslData.getNodeMap().get(nodeIds.get(i)).getPorts().size() > 0)
                {
                    return nodeIds.get(i);
                }
            }
        }
        else
        {
            for (int i = nodeIds.size() - 2; i >= 0; i--)
            {
                if (rslData.getNodeMap().get(nodeIds.get(i)).getPorts().size() > 0)
                {
                    return nodeIds.get(i);
                }
            }
        }
        return null;
    }

    private RSLData rslData;

    private IInfrastructureServiceUtility serviceUtility;
}
