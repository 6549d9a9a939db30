/*
 * Reads one RSL infrastructure XML file in a single streaming pass and collects its stations,
 * nodes, links, signals, junctions, station borders, station routes and block sections into lookup
 * maps and a block list held by this object. preLoad sends each start element by name to helper
 * methods. Each node-like element first goes through processNode, which records it in the node
 * map, and the element-specific info is added only when that succeeds. Node ids are qualified with
 * the line id through getNodeId, so repeated preLoad calls for several lines add to the same maps
 * without id clashes. Other classes read the maps through the getters and link lookup helpers; the
 * port and object maps are read by StationPathParser but preLoad does not fill them.
 */
package cymenia.parser.railsys7.infrastructure;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import cymenia.atp.ATPSystem;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.parser.railsys7.infrastructure.info.BlockInfo;
import cymenia.parser.railsys7.infrastructure.info.JunctionInfo;
import cymenia.parser.railsys7.infrastructure.info.LinkInfo;
import cymenia.parser.railsys7.infrastructure.info.LinkPair;
import cymenia.parser.railsys7.infrastructure.info.NodeInfo;
import cymenia.parser.railsys7.infrastructure.info.OperationalPointInfo;
import cymenia.parser.railsys7.infrastructure.info.SignalInfo;
import cymenia.parser.railsys7.infrastructure.info.StationBorderInfo;
import cymenia.parser.railsys7.infrastructure.info.StationInfo;
import cymenia.parser.railsys7.infrastructure.info.StationPathInfo;
import cymenia.parser.railsys7.infrastructure.info.TrackVacancyDetectorInfo;
import cymenia.parser.railsys7.project.LineInformation;
import cymenia.units.Coordinate;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * The maps start empty at construction and are only added to here; nothing in this class clears
 * them, so one instance gathers the contents of every file passed to preLoad.
 */
public class RSLData
{
    /**
     * Only start elements are examined, and each one is compared against every known tag name, of
     * which at most one can match; other names are ignored. An IOException or XMLStreamException
     * is printed and ends the pass, and whatever was gathered up to that point stays in the maps.
     */
    void preLoad(String rslFileName, LineInformation line)
    {
        try
        {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // External entities are turned off so the reader does not resolve entity references to
            // outside resources while reading the file.
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            InputStream in = new FileInputStream(rslFileName);
            XMLEventReader eventReader = inputFactory.createXMLEventReader(in);
            while (eventReader.hasNext())
            {
                XMLEvent event = eventReader.nextEvent();
                if (event.isStartElement())
                {
                    StartElement startElement = event.asStartElement();
                    String localPart = startElement.getName().getLocalPart();
                    if (localPart.equals("station"))
                    {
                        processStation(startElement, line);
                    }

                    if (localPart.equals("node"))
                    {
                        // The node is registered in nodeMap first, and the checks below add to
                        // other maps only when it had an id and parseable coordinates. A node may
                        // carry both flags and then lands in both the track vacancy detector map
                        // and the distant signal map.
                        NodeInfo nodeInfo = processNode(startElement, line.getId());

                        Attribute attr = startElement.getAttributeByName(new QName("releaseContact"));
                        // Only the exact text "true" counts; "TRUE" or a missing attribute adds
                        // nothing.
                        if (nodeInfo != null && attr != null && attr.getValue().equals("true"))
                        {
                            trackVacancyDetectorMap.put(nodeInfo.getId(),
                                    new TrackVacancyDetectorInfo(nodeInfo.getId(), "routeReleasePoint",
                                            getNodeId(startElement.getAttributeByName(new QName("referenceNode"))
                                                    .getValue(), line.getId())));
                        }

                        attr = startElement.getAttributeByName(new QName("presignal"));
                        if (nodeInfo != null && attr != null && attr.getValue().equals("true"))
                        {
                            Attribute attrName = startElement.getAttributeByName(new QName("name"));
                            // The distant signal is typed "distantSignal" whatever its type
                            // attribute says, and is tied to its qualified referenceNode; the name
                            // is optional.
                            SignalInfo preSiganlInfo = new SignalInfo(nodeInfo.getId(), "distantSignal", getNodeId(
                                    startElement.getAttributeByName(new QName("referenceNode")).getValue(),
                                    line.getId()));
                            if (attrName != null)
                            {
                                preSiganlInfo.setName(attrName.getValue());
                            }
                            distantSignalMap.put(nodeInfo.getId(), preSiganlInfo);
                        }
                    }

                    if (localPart.equals("stationBorder"))
                    {
                        // The stationID is stored as written, without line qualification, while
                        // the reference node id is qualified.
                        NodeInfo nodeInfo = processNode(startElement, line.getId());
                        if (nodeInfo != null)
                        {
                            stationBoardMap.put(nodeInfo.getId(), new StationBorderInfo(nodeInfo.getId(),
                                    startElement.getAttributeByName(new QName("stationID")).getValue(),
                                    getNodeId(startElement.getAttributeByName(new QName("referenceNode")).getValue(),
                                            line.getId())));
                        }
                    }

                    if (localPart.equals("switch"))
                    {
                        // A switch becomes a JunctionInfo built from its start, main-track end and
                        // branch-track end node ids, all qualified with the line id, plus the
                        // coordinate parsed by processNode.
                        NodeInfo nodeInfo = processNode(startElement, line.getId());
                        if (nodeInfo != null)
                        {
                            junctionMap.put(nodeInfo.getId(),
                                    new JunctionInfo(nodeInfo.getId(),
                                            getNodeId(startElement.getAttributeByName(new QName("start")).getValue(),
                                                    line.getId()),
                                            getNodeId(startElement.getAttributeByName(new QName("endOfMainTrack"))
                                                    .getValue(), line.getId()),
                                            getNodeId(startElement.getAttributeByName(new QName("endOfBranchTrack"))
                                                    .getValue(), line.getId()),
                                            nodeInfo.getCoordinate()));
                        }
                    }

                    if (localPart.equals("crossing"))
                    {
                        // A crossing uses the other JunctionInfo constructor, which also takes the
                        // raw type attribute and four qualified end nodes; switches and crossings
                        // share junctionMap, keyed by node id.
                        NodeInfo nodeInfo = processNode(startElement, line.getId());
                        if (nodeInfo != null)
                        {
                            junctionMap
                                    .put(nodeInfo.getId(),
                                            new JunctionInfo(
                                                    nodeInfo.getId(),
                                                    startElement.getAttributeByName(new QName("type")).getValue(),
                                                    getNodeId(startElement.getAttributeByName(
                                                            new QName("startOfMainTrack")).getValue(), line.getId()),
                                                    getNodeId(
                                                            startElement.getAttributeByName(
                                                                    new QName("startOfBranchTrack")).getValue(),
                                                            line.getId()),
                                                    getNodeId(startElement.getAttributeByName(
                                                            new QName("endOfMainTrack")).getValue(), line.getId()),
                                                    getNodeId(startElement.getAttributeByName(
                                                            new QName("endOfBranchTrack")).getValue(), line.getId()),
                                                    nodeInfo.getCoordinate()));
                        }
                    }

                    if (localPart.equals("signal"))
                    {
                        NodeInfo nodeInfo = processNode(startElement, line.getId());
                        if (nodeInfo != null)
                        {
                            Attribute attr = startElement.getAttributeByName(new QName("type"));
                            Attribute attrName = startElement.getAttributeByName(new QName("name"));
                            // A signal without a type attribute is recorded as "mainSignal".
                            String type = attr == null ? "mainSignal" : attr.getValue();

                            SignalInfo signalInfo = new SignalInfo(nodeInfo.getId(), type, getNodeId(
                                    startElement.getAttributeByName(new QName("referenceNode")).getValue(),
                                    line.getId()));
                            if (attrName != null)
                            {
                                signalInfo.setName(attrName.getValue());
                            }
                            signalMap.put(nodeInfo.getId(), signalInfo);
                        }
                    }

                    if (localPart.equals("track"))
                    {
                        NodeInfo nodeInfo = processNode(startElement, line.getId());
                        if (nodeInfo != null)
                        {
                            // A track element with an interlockingMachine attribute, whatever its
                            // value, is stored in signalMap as a signal carrying its trackID; all
                            // other tracks become operational points.
                            Attribute attr = startElement.getAttributeByName(new QName("interlockingMachine"));
                            if (attr != null)
                            {
                                attr = startElement.getAttributeByName(new QName("type"));
                                Attribute attrName = startElement.getAttributeByName(new QName("name"));
                                String type = attr == null ? "mainSignal" : attr.getValue();

                                SignalInfo signalInfo = new SignalInfo(nodeInfo.getId(), type, getNodeId(
                                        startElement.getAttributeByName(new QName("referenceNode")).getValue(),
                                        line.getId()), startElement.getAttributeByName(new QName("trackID")).getValue());
                                if (attrName != null)
                                {
                                    signalInfo.setName(attrName.getValue());
                                }
                                signalMap.put(nodeInfo.getId(), signalInfo);
                            }
                            else
                            {
                                attr = startElement.getAttributeByName(new QName("type"));
                                // Operational points without a type get "unknownOperationalPoint";
                                // trackID and stationID are kept unqualified.
                                String type = attr == null ? "unknownOperationalPoint" : attr.getValue();
                                operationalPointMap.put(
                                        nodeInfo.getId(),
                                        new OperationalPointInfo(nodeInfo.getId(), startElement.getAttributeByName(
                                                new QName("trackID")).getValue(), type, startElement
                                                .getAttributeByName(new QName("stationID")).getValue(), getNodeId(
                                                startElement.getAttributeByName(new QName("referenceNode")).getValue(),
                                                line.getId())));
                            }

                        }
                    }

                    if (localPart.equals("speedIndicator") || localPart.equals("kilometreInconsistency"))
                    {
                        // These elements only register their position in nodeMap; no other info is
                        // kept for them.
                        processNode(startElement, line.getId());
                    }

                    // index the link info by its start and end nodes
                    if (localPart.equals("link"))
                    {
                        // processLink has already stored the link in linkMap by its pair; here it
                        // is also appended to the lists for its start and end nodes, so a link
                        // from A to B is found under A in sourceLinkMap and under B in
                        // targetLinkMap. A second link with the same pair replaces the first in
                        // linkMap, but both stay in these lists.
                        LinkInfo linkInfo = processLink(startElement, line.getId());
                        if (!sourceLinkMap.containsKey(linkInfo.getStart()))
                        {
                            Collection<LinkInfo> linkList = new ArrayList<LinkInfo>();
                            sourceLinkMap.put(linkInfo.getStart(), linkList);
                        }
                        sourceLinkMap.get(linkInfo.getStart()).add(linkInfo);

                        if (!targetLinkMap.containsKey(linkInfo.getEnd()))
                        {
                            Collection<LinkInfo> linkList = new ArrayList<LinkInfo>();
                            targetLinkMap.put(linkInfo.getEnd(), linkList);
                        }
                        targetLinkMap.get(linkInfo.getEnd()).add(linkInfo);

                    }

                    // add the station path info to the path info map
                    if (localPart.equals("stationRoute"))
                    {
                        StationPathInfo routeInfo = processStationRoute(startElement, line.getId());
                        if (routeInfo != null)
                        {
                            // Routes are keyed by station id and route name joined with an
                            // underscore, e.g. station "S1" with route "R3" gives "S1_R3"; a later
                            // route with the same key replaces the earlier one.
                            pathMap.put(routeInfo.getStationId() + "_" + routeInfo.getName(), routeInfo);
                        }
                    }

                    if (localPart.equals("blockSection"))
                    {
                        BlockInfo blockInfo = ProcessBlock(startElement, line.getId());
                        if (blockInfo != null)
                        {
                            // Blocks keep file order, and unlike the maps, no entry is ever
                            // replaced by a later one.
                            blockList.add(blockInfo);
                        }
                    }
                }
            }
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (XMLStreamException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Splits the nodes attribute on runs of whitespace and qualifies each id, keeping file order;
     * StationPathParser takes the first and last ids of this list as the route's border nodes.
     */
    private StationPathInfo processStationRoute(StartElement element, String lineId)
    {
        Attribute idAttr = element.getAttributeByName(new QName("stationID"));
        Attribute nameAttr = element.getAttributeByName(new QName("name"));
        Attribute nodesAttr = element.getAttributeByName(new QName("nodes"));

        StationPathInfo routeInfo = new StationPathInfo(idAttr.getValue(), nameAttr.getValue());
        String[] nodesStr = nodesAttr.getValue().split("\\s+");
        for (String node : nodesStr)
        {
            routeInfo.addNode(getNodeId(node, lineId));
        }
        return routeInfo;
    }

    /**
     * Needs all four attributes; if one is missing the station is skipped without a message.
     * Coordinates go through Double.valueOf, so unlike node coordinates they cannot contain
     * grouping separators. A parse failure is printed, and the station is then added to neither
     * stationMap nor the line. Station ids are not qualified with the line id.
     */
    private void processStation(StartElement element, LineInformation lineInfo)
    {
        Attribute idAttr = element.getAttributeByName(new QName("stationID"));
        Attribute nAttr = element.getAttributeByName(new QName("name"));
        Attribute xAttr = element.getAttributeByName(new QName("xNet"));
        Attribute yAttr = element.getAttributeByName(new QName("yNet"));

        if (idAttr != null && nAttr != null && xAttr != null && yAttr != null)
        {
            try
            {
                Coordinate coor = Coordinate.fromXY(Double.valueOf(xAttr.getValue()),
                        Double.valueOf(yAttr.getValue()));
                StationInfo stationInfo = new StationInfo(idAttr.getValue(), nAttr.getValue(), coor);
                stationMap.put(stationInfo.getId(), stationInfo);
                lineInfo.addStation(stationInfo);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * A signallingSystem of exactly "lzb" selects LZB; any other value or no attribute leaves PZB.
     * The presignal attribute is optional and is qualified as a node id when present; nodes are
     * split and qualified as in processStationRoute.
     */
    private BlockInfo ProcessBlock(StartElement element, String lineId)
    {
        Attribute atpAttr = element.getAttributeByName(new QName("signallingSystem"));
        Attribute psAttr = element.getAttributeByName(new QName("presignal"));
        Attribute nodesAttr = element.getAttributeByName(new QName("nodes"));

        ATPSystem atp = ATPSystem.PZB;
        if (atpAttr != null && atpAttr.getValue().equals("lzb"))
        {
            atp = ATPSystem.LZB;
        }
        String preSignal = null;
        if (psAttr != null)
        {
            preSignal = getNodeId(psAttr.getValue(), lineId);
        }
        BlockInfo blockInfo = new BlockInfo(preSignal, atp);
        String[] nodesStr = nodesAttr.getValue().split("\\s+");
        for (String node : nodesStr)
        {
            blockInfo.addNode(getNodeId(node, lineId));
        }
        return blockInfo;
    }

    /**
     * Builds a NodeInfo only when nodeID, xNet and yNet are all present and both coordinates
     * parse; otherwise it returns null and nodeMap is unchanged. A US-locale NumberFormat reads a
     * leading number and accepts grouping commas, so "1,250.5" becomes 1250.5. A later element
     * with the same qualified id replaces the earlier entry.
     */
    private NodeInfo processNode(StartElement element, String lineId)
    {
        Attribute idAttr = element.getAttributeByName(new QName("nodeID"));
        Attribute xAttr = element.getAttributeByName(new QName("xNet"));
        Attribute yAttr = element.getAttributeByName(new QName("yNet"));

        if (idAttr != null && xAttr != null && yAttr != null)
        {
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            try
            {
                NodeInfo nodeInfo = new NodeInfo(getNodeId(idAttr.getValue(), lineId), Coordinate.fromXY(
                        nf.parse(xAttr.getValue()).doubleValue(), nf.parse(yAttr.getValue()).doubleValue()));
                nodeMap.put(nodeInfo.getId(), nodeInfo);
                return nodeInfo;
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * An id that already contains a dot is taken as qualified and returned unchanged; any other id
     * gets "." and the line id appended. For example, "S12" on line "L1" becomes "S12.L1", while
     * "S12.L2" stays as it is, so references to another line's nodes pass through.
     */
    private String getNodeId(String id, String lineId)
    {
        if (id.contains("."))
        {
            return id;
        }
        return id + "." + lineId;
    }

    /**
     * Length defaults to 0 m and both speeds to Velocity.AsNull(); each attribute that is missing
     * or fails to parse keeps its default. Length and vmax parse failures are printed, while vmaxr
     * failures are ignored. Speeds are read as km/h. The result is always non-null and is stored
     * in linkMap under its pair before being returned, so a later link with an equal pair replaces
     * it there.
     */
    private LinkInfo processLink(StartElement element, String lineId)
    {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        Attribute lengthAttribute = element.getAttributeByName(new QName("length"));
        Length length = Length.fromMeter(0.0);
        try
        {
            if (lengthAttribute != null)
            {
                length = Length.fromMeter(nf.parse(lengthAttribute.getValue()).doubleValue());
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        Velocity vmax = Velocity.AsNull();
        Velocity vmaxr = Velocity.AsNull();
        Attribute vmaxAttribute = element.getAttributeByName(new QName("vmax"));
        try
        {
            if (vmaxAttribute != null)
            {
                vmax = Velocity.fromKilometerPerHour(nf.parse(vmaxAttribute.getValue()).doubleValue());
            }
            else
            {
                vmax = Velocity.AsNull();
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        Attribute vmaxrAttribute = element.getAttributeByName(new QName("vmaxr"));
        try
        {
            if (vmaxrAttribute != null)
            {
                vmaxr = Velocity.fromKilometerPerHour(nf.parse(vmaxrAttribute.getValue()).doubleValue());
            }
            else
            {
                vmaxr = Velocity.AsNull();
            }
        }
        catch (ParseException e)
        {
        }

        LinkInfo linkInfo = new LinkInfo(getNodeId(element.getAttributeByName(new QName("source")).getValue(), lineId),
                getNodeId(element.getAttributeByName(new QName("target")).getValue(), lineId), length, vmax, vmaxr);
        linkMap.put(linkInfo.getPair(), linkInfo);
        return linkInfo;
    }

    /**
     * Each getter returns the internal collection itself, not a copy, so changes made through it
     * are seen by every other user of this object.
     */
    public Map<String, StationInfo> getStationMap()
    {
        return stationMap;
    }

    public Map<String, NodeInfo> getNodeMap()
    {
        return nodeMap;
    }

    public Map<LinkPair, LinkInfo> getLinkMap()
    {
        return linkMap;
    }

    public Map<String, Collection<LinkInfo>> getSourceLinkMap()
    {
        return sourceLinkMap;
    }

    public Map<String, Collection<LinkInfo>> getTargetLinkMap()
    {
        return targetLinkMap;
    }

    public Map<String, SignalInfo> getSignalMap()
    {
        return signalMap;
    }

    public Map<String, SignalInfo> getDistantSignalMap()
    {
        return distantSignalMap;
    }

    public Map<String, OperationalPointInfo> getOperationalPointMap()
    {
        return operationalPointMap;
    }

    public Map<String, StationBorderInfo> getStationBorderMap()
    {
        return stationBoardMap;
    }

    public Map<String, JunctionInfo> getJunctionMap()
    {
        return junctionMap;
    }

    public Map<String, TrackVacancyDetectorInfo> getTrackVacancyDetectorMap()
    {
        return trackVacancyDetectorMap;
    }

    public Map<String, StationPathInfo> getRouteMap()
    {
        return pathMap;
    }

    /**
     * preLoad adds nothing to this map or to the object map, so both stay empty unless a caller
     * fills them through these getters.
     */
    public Map<Port, String> getPortMap()
    {
        return junctionPortMap;
    }

    public Map<String, InfrastructureObject> getObjectMap()
    {
        return objectMap;
    }

    public List<BlockInfo> getBlockList()
    {
        return blockList;
    }

    /**
     * Returns the live list of links starting at the node, or a fresh empty list when none are
     * known; adding to that empty list registers nothing.
     */
    Collection<LinkInfo> findLinksForSource(String nodeId)
    {
        Collection<LinkInfo> links = sourceLinkMap.get(nodeId);
        if (links != null)
        {
            return links;
        }
        return new ArrayList<>();
    }

    /**
     * Same as findLinksForSource, but for links ending at the node.
     */
    Collection<LinkInfo> findLinksForTarget(String nodeId)
    {
        Collection<LinkInfo> links = targetLinkMap.get(nodeId);
        if (links != null)
        {
            return links;
        }
        return new ArrayList<>();
    }

    /**
     * Looks the pair up as given and then reversed, so a link stored from A to B is returned for
     * both (A, B) and (B, A) in its stored orientation. Null means there is no link in either
     * direction. When both directions are stored, the one matching the argument order wins.
     */
    LinkInfo getLink(String start, String end)
    {
        LinkPair pair = new LinkPair(start, end);
        LinkInfo linkInfo = getLinkMap().get(pair);
        if (linkInfo == null)
        {
            linkInfo = getLinkMap().get(pair.getReverse());
        }
        return linkInfo;
    }

    // map of all stations, where the key is the station id
    private Map<String, StationInfo> stationMap = new HashMap<String, StationInfo>();

    // map of all nodes, where the key is the node id
    private Map<String, NodeInfo> nodeMap = new HashMap<String, NodeInfo>();

    // map of all links, where the key is the link pair
    private Map<LinkPair, LinkInfo> linkMap = new HashMap<LinkPair, LinkInfo>();

    // links grouped by their start node id
    private Map<String, Collection<LinkInfo>> sourceLinkMap = new HashMap<String, Collection<LinkInfo>>();

    // links grouped by their end node id
    private Map<String, Collection<LinkInfo>> targetLinkMap = new HashMap<String, Collection<LinkInfo>>();

    // map of all junctions, where the key is the junction id
    private Map<String, JunctionInfo> junctionMap = new HashMap<String, JunctionInfo>();

    // map of all signals, where the key is the signal id
    private Map<String, SignalInfo> signalMap = new HashMap<String, SignalInfo>();

    // map of all distant signals, where the key is the signal id
    private Map<String, SignalInfo> distantSignalMap = new HashMap<String, SignalInfo>();

    // map of all operational points, where the key is the node id
    private Map<String, OperationalPointInfo> operationalPointMap = new HashMap<String, OperationalPointInfo>();

    // map of all route release points, where the key is the node id
    private Map<String, TrackVacancyDetectorInfo> trackVacancyDetectorMap = new HashMap<String, TrackVacancyDetectorInfo>();

    // map of all station borders, where the key is the node id
    private Map<String, StationBorderInfo> stationBoardMap = new HashMap<String, StationBorderInfo>();

    // map of all the paths, where the key is station Id + name
    private Map<String, StationPathInfo> pathMap = new HashMap<String, StationPathInfo>();

    // map of all junction ports, the value is the node id
    private Map<Port, String> junctionPortMap = new HashMap<Port, String>();

    // map of all infrastructure objects, where the key is the node id
    private Map<String, InfrastructureObject> objectMap = new HashMap<String, InfrastructureObject>();

    // list of all blocks
    private List<BlockInfo> blockList = new ArrayList<BlockInfo>();

}
