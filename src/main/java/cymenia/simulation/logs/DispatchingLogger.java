/*
 * Keeps dispatching actions in memory and, on export, writes each action's state as three
 * comma-separated logs: node features, node labels and edges. Node and label rows come from the
 * state's map of trains to feature nodes. Each label compares the pending time stored in the state
 * with the pending time the dispatching system reports at the moment export is called. Edge rows
 * refer to nodes by index, so they link to the node rows within the same state id.
 */
package cymenia.simulation.logs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import cymenia.dispatching.DispatchingSystem;
import cymenia.dispatching.reinforcement.Action;
import cymenia.dispatching.reinforcement.feature.FeatureEdge;
import cymenia.dispatching.reinforcement.feature.FeatureNode;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Duration;
import cymenia.util.LoggerUtility;

public class DispatchingLogger {
    /**
     * Every call builds a new logger with its own empty action list, so separate calls share no
     * actions.
     */
    public static DispatchingLogger getInstance(String path) {
        return new DispatchingLogger(path);
    }

    private String path;
    private List<Action> actionList;

    private DispatchingLogger(String path) {
        this.path = path;
        this.actionList = new ArrayList<>();
    }

    /**
     * Actions are kept in insertion order and are written only by export; the list is never
     * cleared, so a second export writes them all again.
     */
    public void logAction(Action action) {
        this.actionList.add(action);
    }

    public void export(String name, DispatchingSystem dispatching) {
        // The file prefix joins the logger's directory and the given name, e.g. path "out" and
        // name "run1" give "out/run1_nodes.csv" on Unix-like systems.
        name = this.path + java.io.File.separator + name;
        Logger logger_node = LoggerUtility.getLogger(name + "_nodes.csv", true);
        Logger logger_label = LoggerUtility.getLogger(name + "_labels.csv", true);
        Logger logger_edge = LoggerUtility.getLogger(name + "_edges.csv", true);
        // Header rows are logged once per export call, before any data rows.
        logger_node.log(Level.INFO, "STATE_ID, NODE_ID, TIME_TO_RESOURCE_SECONDS, RESOURCE_DURATION_SECONDS, RESOURCE_LENGTH_METERS");
        logger_label.log(Level.INFO, "STATE_ID, NODE_ID, PENDING_SECONDS");
        logger_edge.log(Level.INFO, "STATE_ID, START_NODE_ID, END_NODE_ID, EDGE_TYPE");
        for (Action action: this.actionList) {
            int stateId = action.getState().getId();
            // Each feature node of each train gives exactly one node row and one label row, in the
            // map's iteration order.
            for (Map.Entry<AbstractTrainSimulator, List<FeatureNode>> entry: action.getState().getMapTrainOccupancy().entrySet()) {
                for (FeatureNode node: entry.getValue()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(stateId);//STATE
                    sb.append(",");
                    sb.append(node.getIndex());//NODE
                    sb.append(",");
                    // feature keys 0, 1, 2 follow the column order of the node header
                    sb.append(node.getFeatureMap().get(0));
                    sb.append(",");
                    sb.append(node.getFeatureMap().get(1));
                    sb.append(",");
                    sb.append(node.getFeatureMap().get(2));
                    logger_node.log(Level.INFO, sb.toString());

                    sb = new StringBuffer();
                    sb.append(stateId);//STATE
                    sb.append(",");
                    sb.append(node.getIndex());//NODE
                    sb.append(",");
                    // The label is the pending seconds added between the state snapshot and
                    // export, e.g. 40 s in the state and 100 s at export give 60.
                    Duration statePending = action.getState().getPendingDetail(entry.getKey(), node.getOccupancy().getResource());
                    Duration finalPending = dispatching.getPendingDetail(entry.getKey(), node.getOccupancy().getResource());
                    sb.append(finalPending.getTotalSeconds() - statePending.getTotalSeconds());
                    logger_label.log(Level.INFO, sb.toString());
                }
            }
            for (FeatureEdge edge: action.getState().getEdgeLists()) {
                StringBuffer sb = new StringBuffer();
                sb.append(stateId);//STATE
                sb.append(",");
                sb.append(edge.getSource().getIndex());//NODE
                sb.append(",");
                sb.append(edge.getDestination().getIndex());//NEXT NODE
                sb.append(",");
                sb.append(edge.getType());
                logger_edge.log(Level.INFO, sb.toString());
            }
        }
    }
}
