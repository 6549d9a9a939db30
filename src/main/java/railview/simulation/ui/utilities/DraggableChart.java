package railview.simulation.ui.utilities;

import javafx.scene.chart.Axis;
import javafx.scene.chart.LineChart;

/**
 * the line chart of the editor panes; {@link Zoom} lets the mouse drag a range on it to zoom in.
 */
public class DraggableChart<X, Y> extends LineChart<X, Y> {

	public DraggableChart(Axis<X> xAxis, Axis<Y> yAxis) {
		super(xAxis, yAxis);
	}
}
